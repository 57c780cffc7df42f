// Stand-in for an outside API type: only what the identity bundle calls. The obfuscated form is
// this stand-in's own: base64 of the UTF-8 bytes.
package com.ge.dspmicro.security.admin.api;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class SecurityAdminConfig {
    public static char[] obfuscate(char[] plain) {
        return Base64.getEncoder().encodeToString(new String(plain).getBytes(StandardCharsets.UTF_8)).toCharArray();
    }

    public static char[] elucidate(char[] obfuscated) {
        return new String(Base64.getDecoder().decode(new String(obfuscated)), StandardCharsets.UTF_8).toCharArray();
    }
}
