/* Stand-in for the account library's Base64 helper: standard Base64 by java.util.Base64. */
package com.account.util;

public class Base64 {
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
