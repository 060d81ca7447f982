/*
 * Issues and checks HMAC-signed JWTs whose subject is a user ID and which carry a username claim
 * and, in the PAT variant, a patId claim. The constructor resolves one secret and builds the key
 * once, and every generate, parse and getter method signs or verifies with that same key, so
 * tokens stop verifying whenever the resolved secret changes. parseToken checks signature and
 * expiry and throws on failure. validateToken turns those failures into a boolean, while the
 * getters let them escape to the caller.
 */
package ai.jaltetro.admin.core.service.auth;

import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.security.Keys;
import io.jsonwebtoken.security.SignatureException;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.crypto.SecretKey;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * JWT 令牌服务
 * <p>
 * 负责生成、解析和验证JWT令牌
 * 包含用户ID和用户名等声明信息
 */
@Service
public class JwtTokenService {

    private final LoggerUtil log = LoggerUtil.of(JwtTokenService.class);

    /**
     * Token lifetime of 24 hours: 86,400,000 ms = 24 × 60 × 60 × 1000.
     */
    private static final long EXPIRATION_MS = 86_400_000L;

    private final SecretKey key;

    public JwtTokenService(@Value("${asdm.jwt.secret:}") String configuredSecret) {
        String secret = resolveSecret(configuredSecret);
        // Length is counted in characters before UTF-8 encoding. 32 ASCII characters give 32
        // bytes, the 256 bits an HMAC-SHA key needs, and non-ASCII characters only add bytes.
        if (secret.length() < 32) {
            throw new IllegalStateException("asdm.jwt.secret must be at least 32 characters for HMAC-SHA");
        }
        this.key = Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Precedence is the ASDM_JWT_SECRET environment variable, then the asdm.jwt.secret system
     * property, then the injected value, which defaults to empty. Blank values are skipped and the
     * chosen one is trimmed, so surrounding whitespace never becomes part of the key.
     */
    private static String resolveSecret(String configuredSecret) {
        String env = System.getenv("ASDM_JWT_SECRET");
        if (env != null && !env.isBlank()) {
            return env.trim();
        }
        String prop = System.getProperty("asdm.jwt.secret");
        if (prop != null && !prop.isBlank()) {
            return prop.trim();
        }
        if (configuredSecret != null && !configuredSecret.isBlank()) {
            return configuredSecret.trim();
        }
        throw new IllegalStateException(
                "Missing JWT secret: set asdm.jwt.secret, ASDM_JWT_SECRET, or -Dasdm.jwt.secret");
    }

    public String generateToken(String userId, String username) {
        Date now = new Date();
        Date expiryDate = new Date(now.getTime() + EXPIRATION_MS);

        String token = Jwts.builder()
                .subject(userId)
                .claim("username", username)
                .issuedAt(now)
                .expiration(expiryDate)
                .signWith(key)
                .compact();

        log.debug("[JWT] 为用户 {} 生成令牌，过期时间：{}", new Object[]{username, expiryDate});
        return token;
    }

    public String generateToken(String userId, String username, Long patId) {
        Date now = new Date();
        Date expiryDate = new Date(now.getTime() + EXPIRATION_MS);

        String token = Jwts.builder()
                .subject(userId)
                .claim("username", username)
                .claim("patId", patId)
                .issuedAt(now)
                .expiration(expiryDate)
                .signWith(key)
                .compact();

        log.debug("[JWT] 为用户 {} 生成PAT令牌，过期时间：{}", new Object[]{username, expiryDate},
                new LogTag("patId", patId));
        return token;
    }

    /**
     * Throws rather than returning null: an expired token, a bad signature or a malformed string
     * each surface as the library's exception, which validateToken sorts and the getters below
     * pass through.
     */
    public Claims parseToken(String token) {
        return Jwts.parser()
                .verifyWith(key)
                .build()
                .parseSignedClaims(token)
                .getPayload();
    }

    public boolean validateToken(String token) {
        // The specific catches must come before Exception. Anything else, such as a null or empty
        // token, lands in the last branch, which also logs the stack trace.
        try {
            parseToken(token);
            return true;
        } catch (ExpiredJwtException e) {
            // 预期的用户错误，仅记录错误信息
            log.warn("[JWT] 令牌验证失败 - 令牌已过期");
            return false;
        } catch (SignatureException e) {
            // 预期的用户错误（无效令牌、提供的错误令牌），仅记录错误信息
            log.warn("[JWT] 令牌验证失败 - 签名无效");
            return false;
        } catch (MalformedJwtException e) {
            // 预期的用户错误，仅记录错误信息
            log.warn("[JWT] 令牌验证失败 - 令牌格式错误");
            return false;
        } catch (Exception e) {
            // 其他错误，记录完整堆栈跟踪以进行调试
            log.warn("[JWT] 令牌验证失败", e);
            return false;
        }
    }

    /**
     * Each getter parses and verifies the whole token again, so reading subject, expiry and
     * username costs three verifications, and each getter throws on an expired or invalid token.
     */
    public String getUserIdFromToken(String token) {
        Claims claims = parseToken(token);
        return claims.getSubject();
    }

    public Date getExpirationDate(String token) {
        Claims claims = parseToken(token);
        return claims.getExpiration();
    }

    public String getUsernameFromToken(String token) {
        Claims claims = parseToken(token);
        return claims.get("username", String.class);
    }
}
