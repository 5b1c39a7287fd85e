/*
 * Serializable value holder pairing a username with a password; either may be left null.
 */
package org.gradle.ci.common

class Credentials implements Serializable {

    String username

    String password

    Credentials(String username = null, String password = null) {
        this.username = username
        this.password = password
    }
}
