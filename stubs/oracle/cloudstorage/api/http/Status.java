// Stand-in for the object storage client's HTTP status type (oracle.cloudstorage.api.http.Status),
// with the statuses the folder store answers.
package oracle.cloudstorage.api.http;

public enum Status {
    OK(200, "OK"), CREATED(201, "Created"), UNAUTHORIZED(401, "Unauthorized"), NOT_FOUND(404, "Not Found");

    private final int code;
    private final String reason;

    Status(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    public boolean isSuccessful() {
        return code < 300;
    }

    @Override
    public String toString() {
        return code + " " + reason;
    }
}
