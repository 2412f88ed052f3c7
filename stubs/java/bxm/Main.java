/*
 * Stand-in for the framework class bxm.Main: only the members this project calls. Its password
 * decryption stands in for the framework's cipher with Base64 (UTF-8 text).
 */
package bxm;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Main {

    public static class Encrypt {

        public static String decrypt(String encrypted) {
            return new String(Base64.getDecoder().decode(encrypted), StandardCharsets.UTF_8);
        }
    }
}
