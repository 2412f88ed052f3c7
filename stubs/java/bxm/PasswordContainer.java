/*
 * Stand-in for the framework class bxm.PasswordContainer: only the members this project calls.
 * The custom decryption is the same Base64 stand-in as Main.Encrypt.
 */
package bxm;

public class PasswordContainer {

    public static Main.Encrypt getCustomPasswordDecryption() {
        return new Main.Encrypt();
    }
}
