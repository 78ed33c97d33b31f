package uk.co.dalnotra.reader.ui.kodiak;

import android.webkit.WebView;

/**
 * Runs the JavaScript that reports the page's "window.mobileFormId" to the
 * formIdentifier bridge, identifying the active Kodiak UI form.
 */  
public final class LoadFormRunnable implements Runnable {
    
    
    public final WebView webView;
    
    
    public LoadFormRunnable (WebView webView) {
        this.webView = webView;
    }
    
    
    @Override
    public final void run () {
        // A page without window.mobileFormId reports a value that no isFormPage accepts, so
        // loadContent runs again.
        webView.loadUrl("javascript:window.formIdentifier.didLoadForm(window.mobileFormId)");
    }
}
