package backend;

/** An answer other than success: a numeric code string and a Chinese message for the user. */
final class ApiError extends RuntimeException {
    final String code;

    ApiError(String code, String msg) {
        super(msg);
        this.code = code;
    }
}
