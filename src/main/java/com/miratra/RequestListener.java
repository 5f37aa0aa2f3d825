/*
 * Callback for a request's outcome: its response text, an I/O failure, or another error.
 */
package com.miratra;

import java.io.IOException;

public interface RequestListener {
    public void onComplete(final String response);

    public void onIOException(final IOException e);

    public void onError(final Exception e);

}
