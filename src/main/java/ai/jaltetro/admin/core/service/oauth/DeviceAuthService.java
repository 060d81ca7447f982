/*
 * Runs a device-style login for the CLI. A client creates a session and gets a random device code
 * plus a separate state value. A signed-in user then binds that state to their account, and the
 * client exchanges the device code for a JWT. Sessions live in the injected store and move from
 * PENDING to AUTHORIZED to EXCHANGED, or to EXPIRED once past their expiry time, when they are
 * removed. createCode, bindState and exchangeToken are synchronized on the service instance, so
 * their check-then-update steps do not interleave with each other. Every rejection is a
 * DeviceFlowException that carries a numeric code with its message.
 */
package ai.jaltetro.admin.core.service.oauth;

import ai.jaltetro.admin.core.config.DeviceAuthProperties;
import ai.jaltetro.admin.core.dto.auth.LoginResponse;
import ai.jaltetro.admin.core.dto.oauth.DeviceCodeCreateResponse;
import ai.jaltetro.admin.core.dto.oauth.DeviceTokenExchangeResponse;
import ai.jaltetro.admin.core.entity.auth.User;
import ai.jaltetro.admin.core.service.auth.JwtTokenService;
import ai.jaltetro.admin.core.store.oauth.DeviceAuthSession;
import ai.jaltetro.admin.core.store.oauth.DeviceAuthStatus;
import ai.jaltetro.admin.core.store.oauth.InMemoryDeviceAuthStore;

import java.util.Map;
import java.util.UUID;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class DeviceAuthService {
    /**
     * The only platform value accepted; validatePlatform compares it ignoring case after trimming.
     */
    public static final String PLATFORM_CLI = "CLI";
    private final InMemoryDeviceAuthStore store;
    private final DeviceAuthProperties properties;
    private final JwtTokenService jwtTokenService;

    public DeviceAuthService(InMemoryDeviceAuthStore store, DeviceAuthProperties properties, JwtTokenService jwtTokenService) {
        this.store = store;
        this.properties = properties;
        this.jwtTokenService = jwtTokenService;
    }

    public synchronized DeviceCodeCreateResponse createCode(String platform) {
        validatePlatform(platform);
        // The limit counts every stored session, including expired ones not yet removed by cleanup
        // or by a lookup. With maxSessions 100 and 100 stored sessions, the next call fails.
        if (store.size() >= properties.getMaxSessions()) {
            throw new DeviceFlowException(42910, "device session limit exceeded");
        }
        long now = System.currentTimeMillis();

        DeviceAuthSession session = new DeviceAuthSession();
        // The device code is a UUID with its hyphens stripped (32 hex characters). The state is a
        // second, independent UUID, so the value used for binding differs from the one redeemed
        // for a token.
        session.setDeviceCode(UUID.randomUUID().toString().replace("-", ""));
        session.setState(UUID.randomUUID().toString());
        // The constant is stored rather than the argument, which validatePlatform has already
        // limited to this value in any casing.
        session.setPlatform(PLATFORM_CLI);
        session.setStatus(DeviceAuthStatus.PENDING);
        session.setCreatedAt(now);
        session.setUpdatedAt(now);
        // Expiry is absolute epoch millis, e.g. now 1,000 with a TTL of 300,000 gives 301,000.
        session.setExpiresTime(now + properties.getCodeTtlMs());
        session.setUsedState(false);
        session.setUsedDeviceCode(false);
        store.put(session);

        DeviceCodeCreateResponse response = new DeviceCodeCreateResponse();
        response.setDeviceCode(session.getDeviceCode());
        response.setState(session.getState());
        response.setExpiresTime(session.getExpiresTime());
        return response;
    }

    /**
     * Binding succeeds once per session and only while it is PENDING. The snapshot stored here is
     * what exchangeToken later uses for the token's username and the returned user info.
     */
    public synchronized void bindState(String state, String userId, User userSnapshot) {
        if (state == null || state.isBlank()) {
            throw new DeviceFlowException(40010, "state is required");
        }
        DeviceAuthSession session = store.getByState(state);
        if (session == null) {
            throw new DeviceFlowException(40114, "state not found");
        }
        // Expiry is checked before the used/status check, so an expired session reports the expiry
        // error and is taken out of the store.
        assertNotExpired(session, true, 40115, "state expired");
        if (session.isUsedState() || session.getStatus() != DeviceAuthStatus.PENDING) {
            throw new DeviceFlowException(40116, "state already used");
        }
        // Setting usedState along with AUTHORIZED makes a second bind with the same state fail
        // with the already-used error.
        session.setUsedState(true);
        session.setBoundUserId(userId);
        session.setBoundUserSnapshot(userSnapshot);
        session.setStatus(DeviceAuthStatus.AUTHORIZED);
        session.setUpdatedAt(System.currentTimeMillis());
    }

    /**
     * Needs a prior bindState. While the session is still PENDING, the call fails with the
     * not-authorized error, so a client can retry until binding happens or the code expires.
     */
    public synchronized DeviceTokenExchangeResponse exchangeToken(String platform, String deviceCode) {
        validatePlatform(platform);
        if (deviceCode == null || deviceCode.isBlank()) {
            throw new DeviceFlowException(40010, "deviceCode is required");
        }
        DeviceAuthSession session = store.getByDeviceCode(deviceCode);
        if (session == null) {
            throw new DeviceFlowException(40110, "deviceCode not found");
        }
        assertNotExpired(session, true, 40111, "deviceCode expired");
        if (session.isUsedDeviceCode() || session.getStatus() == DeviceAuthStatus.EXCHANGED) {
            throw new DeviceFlowException(40113, "deviceCode already used");
        }
        if (session.getStatus() != DeviceAuthStatus.AUTHORIZED || session.getBoundUserSnapshot() == null) {
            throw new DeviceFlowException(40112, "deviceCode not authorized");
        }

        User boundUser = session.getBoundUserSnapshot();
        // The token's subject comes from the bound user id and its username from the snapshot. Its
        // expiry is read back from the token itself, so the response reports the JWT's lifetime,
        // not the session TTL.
        String token = jwtTokenService.generateToken(session.getBoundUserId(), boundUser.getUsername());
        long tokenExpiresTime = jwtTokenService.getExpirationDate(token).getTime();
        session.setUsedDeviceCode(true);
        session.setStatus(DeviceAuthStatus.EXCHANGED);
        session.setUpdatedAt(System.currentTimeMillis());
        // The status is updated before the session is taken out of the store once its token has
        // been issued.
        store.remove(session);

        DeviceTokenExchangeResponse response = new DeviceTokenExchangeResponse();
        response.setToken(token);
        response.setExpiresTime(tokenExpiresTime);
        response.setUser(new LoginResponse.UserInfo(boundUser));
        return response;
    }

    /**
     * Runs with a fixed delay between runs, 60,000 ms when the property is absent. Null entries
     * and unexpired sessions are skipped. As in assertNotExpired, a session whose expiry equals
     * now counts as expired.
     */
    @Scheduled(fixedDelayString = "${asdm.device-auth.cleanup-fixed-delay-ms:60000}")
    public void cleanupExpiredSessions() {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, DeviceAuthSession> entry : store.allSessions().entrySet()) {
            DeviceAuthSession session = entry.getValue();
            if (session == null || now < session.getExpiresTime()) {
                continue;
            }
            session.setStatus(DeviceAuthStatus.EXPIRED);
            store.remove(session);
        }
    }

    /**
     * The boundary is inclusive. With expiresTime 5,000, a call at 4,999 passes and one at 5,000
     * throws. The session is marked EXPIRED before the throw and is removed from the store when
     * the flag is set.
     */
    private void assertNotExpired(DeviceAuthSession session, boolean removeWhenExpired, int code, String message) {
        if (System.currentTimeMillis() < session.getExpiresTime()) {
            return;
        }
        session.setStatus(DeviceAuthStatus.EXPIRED);
        if (removeWhenExpired) {
            store.remove(session);
        }
        throw new DeviceFlowException(code, message);
    }

    private void validatePlatform(String platform) {
        // Null, or any value that is not "CLI" after trimming and ignoring case, is rejected; "
        // cli " passes.
        if (platform == null || !PLATFORM_CLI.equalsIgnoreCase(platform.trim())) {
            throw new DeviceFlowException(40117, "platform mismatch");
        }
    }

    /**
     * Unchecked exception whose numeric code, exposed by getCode, travels alongside the message.
     */
    public static class DeviceFlowException extends RuntimeException {
        private final int code;

        public DeviceFlowException(int code, String message) {
            super(message);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
