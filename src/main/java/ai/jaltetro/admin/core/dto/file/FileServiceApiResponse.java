package ai.jaltetro.admin.core.dto.file;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The {code, message, data} envelope of the file service's JSON replies; code 200 means success.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileServiceApiResponse<T> {

    /**
     * code is a primitive int, so a reply without it binds as 0, which is not 200.
     */
    private int code;
    private String message;
    /**
     * data may be null, for example when the reply has none.
     */
    private T data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
