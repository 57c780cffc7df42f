/*
 * Assembles a compact JWT. Callers fill an ordered header map and an ordered claims map through
 * chained setters. buildToken then turns both maps into JSON with Jackson and base64url-encodes
 * each without padding. It signs the dot-joined text with the device key and appends that
 * signature as the third part. The header always holds typ JWT, while alg is written exactly as
 * passed to setAlg.
 */
package com.ge.dspmicro.predixcloud.identity.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.codehaus.jackson.map.ObjectMapper;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;

/**
 * Builds signed JWTs: base64url(header).base64url(claims).base64url(signature), signed with the
 * device's enrolled key.
 *
 */
public class JwtTokenBuilder {
  private static final ObjectMapper _mapper = new ObjectMapper();

  private final ISecurityUtils securityUtils;
  /**
   * LinkedHashMap keeps insertion order, so the JSON keys come out in the order they were set;
   * setting the same name again replaces its value in place.
   */
  private final Map<String, Object> header = new LinkedHashMap<>();
  private final Map<String, Object> claims = new LinkedHashMap<>();

  public JwtTokenBuilder(ISecurityUtils securityUtils) {
      this.securityUtils = securityUtils;
      header.put("typ", "JWT");
  }

  public JwtTokenBuilder setAlg(String alg) {
      header.put("alg", alg);
      return this;
  }

  public JwtTokenBuilder setAudience(String audience) {
      return addClaim("aud", audience);
  }

  /** Seconds since the epoch. */
  public JwtTokenBuilder setExpiration(long expiration) {
      return addClaim("exp", expiration);
  }

  public JwtTokenBuilder setIssuer(String issuer) {
      return addClaim("iss", issuer);
  }

  public JwtTokenBuilder setSubject(String subject) {
      return addClaim("sub", subject);
  }

  public JwtTokenBuilder addClaim(String name, Object value) {
      claims.put(name, value);
      return this;
  }

  public String buildToken() {
      try {
          // The signing input is the encoded header and claims joined by a dot; base64url text
          // holds only ASCII, so taking its US_ASCII bytes loses nothing.
          String content = encode(_mapper.writeValueAsBytes(header)) + "." + encode(_mapper.writeValueAsBytes(claims));
          return content + "." + encode(securityUtils.signWithDeviceKey(content.getBytes(StandardCharsets.US_ASCII)));
      } catch (IOException e) {
          // The IOException from Jackson is rethrown unchecked, so no builder method declares a
          // checked exception.
          throw new IllegalStateException(e);
      }
  }

  private static String encode(byte[] data) {
      return Base64.encodeBase64URLSafeString(data);
  }
}
