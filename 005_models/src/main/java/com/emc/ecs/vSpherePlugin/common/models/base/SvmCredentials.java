/*
 * Holds the IP, user name and password of one storage VM as a mutable bean. It can be built empty
 * and filled through setters, or given all three values in the order IP, user, password.
 */
package com.emc.ecs.vSpherePlugin.common.models.base;

/**
 * Login of one storage VM (SVM), kept in the server configuration.
 */
public class SvmCredentials {

    private String svmIp;
    private String username;
    /**
     * The password is kept and returned exactly as given; nothing in this class encrypts or
     * decrypts it.
     */
    private String decryptedPassword;

    public SvmCredentials() {
    }

    public SvmCredentials(String svmIp, String username, String decryptedPassword) {
        this.svmIp = svmIp;
        this.username = username;
        this.decryptedPassword = decryptedPassword;
    }

    public String getSvmIp() {
        return svmIp;
    }

    public void setSvmIp(String svmIp) {
        this.svmIp = svmIp;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDecryptedPassword() {
        return decryptedPassword;
    }

    public void setDecryptedPassword(String decryptedPassword) {
        this.decryptedPassword = decryptedPassword;
    }
}
