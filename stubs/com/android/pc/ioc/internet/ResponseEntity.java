// Stand-in for the com.android.pc HTTP library: a finished request, status 0 success, 1 failure.
package com.android.pc.ioc.internet;

public class ResponseEntity {
    private final int status;
    private final String content;

    public ResponseEntity(int status, String content) {
        this.status = status;
        this.content = content;
    }

    public int getStatus() {
        return status;
    }

    public String getContentAsString() {
        return content;
    }
}
