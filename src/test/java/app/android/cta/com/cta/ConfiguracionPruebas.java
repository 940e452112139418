/*
 * Extends Robolectric's Android instrumentation settings so that one package prefix is left out of
 * its sandbox class loader.
 */
package app.android.cta.com.cta;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * android-all trae su propia org.apache.http.conn.ssl.SSLSocketFactory, que no casa con httpclient 4.5:
 * las clases org.apache.http se toman del class path (httpclient va antes que android-all en el pom).
 */
public class ConfiguracionPruebas extends AndroidConfigurer {

    public ConfiguracionPruebas(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        // super runs first so the default settings remain. The trailing dot then makes this a
        // package-prefix match, and the excluded classes are loaded from the regular class path.
        super.configure(builder, interceptors);
        builder.doNotAcquirePackage("org.apache.http.");
    }
}
