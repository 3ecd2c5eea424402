package be.fennetia.diamondloupe.ws;

/**
 * The HTTP status of a web service call and the data parsed from its body.
 *
 * @param <T> type of the data
 */
public class WebServiceResponse<T> {
    private int statusCode;
    private T data;

    public void setStatusCode(int statusCode) { this.statusCode = statusCode; }
    public T getData() { return data; }
    public void setData(T data) { this.data = data; }

    /**
     * @return true for a 200 answer that carried data
     */
    public boolean isValid() {
        return statusCode == 200 && data != null;
    }
}
