/*
 * Groups the response shapes of the personal access token endpoints as static nested beans inside
 * a holder that cannot be instantiated. CreateOrResetResponse is the only shape with a token
 * field. Item describes one token without it, ListResponse pages Items, LookupResponse adds the
 * owning userId, and ExchangeResponse carries the access token issued in exchange. Each nested
 * class has only fields, getters, setters and the implicit no-argument constructor, so a JSON
 * mapper can write it and unset fields stay null, 0 or false.
 */
package ai.jaltetro.admin.core.dto.auth.pat;

import java.util.List;

/**
 * 个人访问令牌接口的响应 DTO。
 */
public final class PatDtos {

    /**
     * Private so the holder only namespaces its nested classes.
     */
    private PatDtos() {
    }

    /** 创建/重置结果：原始令牌只在此返回一次。 */
    public static class CreateOrResetResponse {

        /**
         * A String here and in Item but a Long in LookupResponse, so code that moves ids between
         * these shapes has to convert them.
         */
        private String tokenId;
        /**
         * Item and LookupResponse have no such field, so list and lookup replies cannot carry the
         * raw token.
         */
        private String token;
        private String name;
        private String prefix;
        /**
         * The timestamps are Strings, so their format is whatever the code filling them writes,
         * unlike the Instant fields of the request classes.
         */
        private String createdAt;
        private String expiresAt;

        public String getTokenId() {
            return tokenId;
        }

        public void setTokenId(String tokenId) {
            this.tokenId = tokenId;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPrefix() {
            return prefix;
        }

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public void setCreatedAt(String createdAt) {
            this.createdAt = createdAt;
        }

        public String getExpiresAt() {
            return expiresAt;
        }

        public void setExpiresAt(String expiresAt) {
            this.expiresAt = expiresAt;
        }
    }

    /** 列表项。 */
    public static class Item {

        private String tokenId;
        private String name;
        private String prefix;
        /**
         * A plain String; this class defines no set of status values.
         */
        private String status;
        private String createdAt;
        private String expiresAt;

        public String getTokenId() {
            return tokenId;
        }

        public void setTokenId(String tokenId) {
            this.tokenId = tokenId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPrefix() {
            return prefix;
        }

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public void setCreatedAt(String createdAt) {
            this.createdAt = createdAt;
        }

        public String getExpiresAt() {
            return expiresAt;
        }

        public void setExpiresAt(String expiresAt) {
            this.expiresAt = expiresAt;
        }
    }

    /** 分页列表。 */
    public static class ListResponse {

        /**
         * One page of Items; it stays null until set, not an empty list.
         */
        private List<Item> items;
        private int page;
        private int pageSize;
        private long total;
        /**
         * Stored as set, not computed from total and pageSize, so the figures agree only if the
         * code filling them makes them agree. A consistent set is total 45, pageSize 20 and
         * totalPages 3, with hasNext true on page 1 or 2.
         */
        private int totalPages;
        private boolean hasNext;

        public List<Item> getItems() {
            return items;
        }

        public void setItems(List<Item> items) {
            this.items = items;
        }

        public int getPage() {
            return page;
        }

        public void setPage(int page) {
            this.page = page;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public long getTotal() {
            return total;
        }

        public void setTotal(long total) {
            this.total = total;
        }

        public int getTotalPages() {
            return totalPages;
        }

        public void setTotalPages(int totalPages) {
            this.totalPages = totalPages;
        }

        public boolean isHasNext() {
            return hasNext;
        }

        public void setHasNext(boolean hasNext) {
            this.hasNext = hasNext;
        }
    }

    /** 按原始令牌查询的结果。 */
    public static class LookupResponse {

        private Long tokenId;
        private String name;
        private String status;
        /**
         * The owning user, which the other shapes leave out.
         */
        private Long userId;
        private String createdAt;
        private String expiresAt;

        public Long getTokenId() {
            return tokenId;
        }

        public void setTokenId(Long tokenId) {
            this.tokenId = tokenId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public Long getUserId() {
            return userId;
        }

        public void setUserId(Long userId) {
            this.userId = userId;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public void setCreatedAt(String createdAt) {
            this.createdAt = createdAt;
        }

        public String getExpiresAt() {
            return expiresAt;
        }

        public void setExpiresAt(String expiresAt) {
            this.expiresAt = expiresAt;
        }
    }

    /** 令牌换取的 JWT，expiresAt 为毫秒时间戳。 */
    public static class ExchangeResponse {

        private String accessToken;
        /**
         * A free string; its value is up to the code filling it.
         */
        private String tokenType;
        /**
         * Primitive long, so it is 0 when unset, and a number where the other shapes carry
         * timestamps as Strings.
         */
        private long expiresAt;

        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public String getTokenType() {
            return tokenType;
        }

        public void setTokenType(String tokenType) {
            this.tokenType = tokenType;
        }

        public long getExpiresAt() {
            return expiresAt;
        }

        public void setExpiresAt(long expiresAt) {
            this.expiresAt = expiresAt;
        }
    }
}
