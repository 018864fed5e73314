/*
 * Stand-in for the system WebView, which Robolectric doesn't ship: a Robolectric shadow of
 * WebChromeClient.FileChooserParams.parseResult alone, registered for every run in
 * src/test/resources/robolectric.properties. It turns the document picker's result into the URIs
 * for the page: null unless the result is OK and carries data, the clip data's URIs when several
 * were picked, else the data URI.
 */
package webview;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        ClipData clip = data.getClipData();
        if (clip != null) {
            Uri[] picked = new Uri[clip.getItemCount()];
            for (int i = 0; i < picked.length; i++) picked[i] = clip.getItemAt(i).getUri();
            return picked;
        }
        return data.getData() == null ? null : new Uri[] {data.getData()};
    }
}
