package nl.galtatia.mrtd;

import java.security.Provider;
import java.security.Security;

import org.jmrtd.Util;

/**
 * Scoped preference for BouncyCastle: while a scope is open, BouncyCastle is the first JCA
 * provider. Scopes may overlap (several reads); closing the last one puts the provider that was
 * registered under BouncyCastle's name before the first back at its old position.
 */
public class JMRTDSecurityProvider {
    private static final Object LOCK = new Object();
    private static int openScopes;
    private static Provider savedProvider;
    private static int savedPosition;

    /**
     * @return the token to hand to {@link #endPreferBouncyCastleProvider(Object)}
     */
    public static Object beginPreferBouncyCastleProvider() {
        synchronized (LOCK) {
            // Only the first open scope reorders providers; nested scopes just count.
            if (openScopes++ == 0) {
                Provider bc = Util.getBouncyCastleProvider();
                Provider[] providers = Security.getProviders();
                savedProvider = null;
                // Positions are 1-based as insertProviderAt expects; if several share the name,
                // the last match is kept.
                for (int i = 0; i < providers.length; i++) {
                    if (providers[i].getName().equals(bc.getName())) {
                        savedProvider = providers[i];
                        savedPosition = i + 1;
                    }
                }
                // Removal comes first because insertProviderAt does nothing for a name already
                // installed.
                Security.removeProvider(bc.getName());
                Security.insertProviderAt(bc, 1);
            }
            // Each call gets a fresh token; at the end only whether it is null is checked.
            return new Object();
        }
    }

    public static void endPreferBouncyCastleProvider(Object token) {
        synchronized (LOCK) {
            // A null token or an extra end call does nothing, so the count never goes negative.
            if (token == null || openScopes == 0 || --openScopes > 0) {
                return;
            }
            Security.removeProvider(Util.getBouncyCastleProvider().getName());
            // When no provider had the name before, BouncyCastle is left removed.
            if (savedProvider != null) {
                Security.insertProviderAt(savedProvider, savedPosition);
            }
        }
    }
}
