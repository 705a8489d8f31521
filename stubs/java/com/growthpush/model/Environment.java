/* Stand-in for the GrowthPush SDK: the environment an app registers its devices under. */
package com.growthpush.model;

public enum Environment {
    production,
    development
}
