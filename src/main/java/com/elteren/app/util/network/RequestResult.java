/*
 * Receives the result Bundle of a finished request.
 */
package com.elteren.app.util.network;

import android.os.Bundle;

public interface RequestResult {

    void handleResults(Bundle bundle);
}
