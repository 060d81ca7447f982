/*
 * Keeps device-authorization sessions in two concurrent maps: byDeviceCode holds each session by
 * device code, and stateToDeviceCode points a state at that device code, so getByState resolves
 * through the primary map. put writes both entries and remove deletes both. size and allSessions
 * see only the primary map.
 */
package ai.jaltetro.admin.core.store.oauth;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * 设备授权内存会话存储。
 * <p>
 * 会话不持久化；服务重启即清空。
 * <p>
 * 同一会话以 device_code 为主键索引，state 作为反向索引，支持以任一为查找键取到同一会话。
 */
@Component
public class InMemoryDeviceAuthStore {

    /** device_code → 会话（主存） */
    private final ConcurrentHashMap<String, DeviceAuthSession> byDeviceCode = new ConcurrentHashMap<>();

    /** state → device_code（反向索引） */
    private final ConcurrentHashMap<String, String> stateToDeviceCode = new ConcurrentHashMap<>();

    public DeviceAuthSession getByDeviceCode(String deviceCode) {
        return byDeviceCode.get(deviceCode);
    }

    public DeviceAuthSession getByState(String state) {
        String deviceCode = stateToDeviceCode.get(state);
        if (deviceCode == null) return null;
        return byDeviceCode.get(deviceCode);
    }

    /**
     * Device code and state must both be non-null, since ConcurrentHashMap rejects null keys and
     * values; a session whose device code is already stored replaces the old one.
     */
    public void put(DeviceAuthSession session) {
        byDeviceCode.put(session.getDeviceCode(), session);
        stateToDeviceCode.put(session.getState(), session.getDeviceCode());
    }

    public void remove(DeviceAuthSession session) {
        if (session == null) return;
        if (session.getDeviceCode() != null) byDeviceCode.remove(session.getDeviceCode());
        if (session.getState() != null) stateToDeviceCode.remove(session.getState());
    }

    public int size() {
        return byDeviceCode.size();
    }

    /** 返回 device_code → 会话的底层 Map（非副本） */
    public Map<String, DeviceAuthSession> allSessions() {
        return byDeviceCode;
    }
}
