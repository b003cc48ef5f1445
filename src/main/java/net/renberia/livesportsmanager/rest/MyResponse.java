package net.renberia.livesportsmanager.rest;

/**
 * Envelope of the web service's answers: the payload is in "data".
 */
public class MyResponse<T> {

    private T data;

    public MyResponse() {
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
