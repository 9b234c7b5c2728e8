package nl.galtatia.mrtd;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jmrtd.lds.ChipAuthenticationInfo;
import org.jmrtd.lds.ChipAuthenticationPublicKeyInfo;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.lds.SecurityInfo;

/**
 * Picks security infos from EF.CardAccess, EF.CardSecurity or DG14 by preference order.
 */
public class SecurityInfoUtil {

    /**
     * The chip authentication info ranked first by agreement type, then by cipher. A public key
     * info without a matching chip authentication info implies 3DES chip authentication
     * (ICAO 9303-11, 6.2). Null if there is none.
     */
    public static ChipAuthenticationInfo getPreferredChipAuthenticationInfo(Collection<SecurityInfo> securityInfos, ReaderConfig.SymmetricCipherPreferredOrder cipherOrder, ReaderConfig.AgreementTypePreferredOrder agreementOrder) {
        List<ChipAuthenticationInfo> candidates = new ArrayList<>();
        for (SecurityInfo info : securityInfos) {
            if (info instanceof ChipAuthenticationInfo) {
                candidates.add((ChipAuthenticationInfo) info);
            }
        }
        // Only used when no ChipAuthenticationInfo is present at all. If any is present, only the
        // explicit infos are ranked.
        if (candidates.isEmpty()) {
            for (SecurityInfo info : securityInfos) {
                if (info instanceof ChipAuthenticationPublicKeyInfo) {
                    ChipAuthenticationPublicKeyInfo keyInfo = (ChipAuthenticationPublicKeyInfo) info;
                    // Every key OID other than ECDH is taken as DH.
                    String oid = SecurityInfo.ID_PK_ECDH.equals(keyInfo.getObjectIdentifier()) ? SecurityInfo.ID_CA_ECDH_3DES_CBC_CBC : SecurityInfo.ID_CA_DH_3DES_CBC_CBC;
                    candidates.add(new ChipAuthenticationInfo(oid, ChipAuthenticationInfo.VERSION_1, keyInfo.getKeyId()));
                }
            }
        }
        ChipAuthenticationInfo best = null;
        int bestRank = Integer.MAX_VALUE;
        for (ChipAuthenticationInfo info : candidates) {
            String oid = info.getObjectIdentifier();
            // Agreement rank times 16 plus cipher rank; lower wins. With the defaults, ECDH with
            // AES gives 0*16+0 = 0 and DH with DESede gives 1*16+1 = 17. Agreement type decides
            // first as long as the cipher order has fewer than 16 entries.
            int rank = rank(agreementOrder.order, ChipAuthenticationInfo.toKeyAgreementAlgorithm(oid)) * 16
                    + rank(cipherOrder.order, ChipAuthenticationInfo.toCipherAlgorithm(oid));
            // Strictly lower: on a tie, the earlier candidate in iteration order stays.
            if (rank < bestRank) {
                best = info;
                bestRank = rank;
            }
        }
        return best;
    }

    /**
     * The public key info for a key id; a null key id matches the only key, or the first.
     */
    public static ChipAuthenticationPublicKeyInfo getChipAuthenticationPublicKeyInfo(BigInteger keyId, Collection<SecurityInfo> securityInfos) {
        for (SecurityInfo info : securityInfos) {
            if (info instanceof ChipAuthenticationPublicKeyInfo) {
                ChipAuthenticationPublicKeyInfo keyInfo = (ChipAuthenticationPublicKeyInfo) info;
                // The first key info that fits wins. A requested null id takes the first key info,
                // and a key info without an id fits any requested id.
                if (keyId == null || keyInfo.getKeyId() == null || keyId.equals(keyInfo.getKeyId())) {
                    return keyInfo;
                }
            }
        }
        // Null when no public key info fits.
        return null;
    }

    /**
     * The PACE info ranked first by mapping, then by agreement type. Null if there is none.
     */
    public static PACEInfo getPreferredPACEInfo(Collection<SecurityInfo> securityInfos, ReaderConfig.PACEMappingPreferredOrder mappingOrder, ReaderConfig.AgreementTypePreferredOrder agreementOrder) {
        PACEInfo best = null;
        int bestRank = Integer.MAX_VALUE;
        for (SecurityInfo info : securityInfos) {
            if (info instanceof PACEInfo) {
                String oid = info.getObjectIdentifier();
                // Mapping rank times 16 plus agreement rank. With the defaults, CAM with ECDH
                // gives 0 and GM with DH gives 1*16+1 = 17.
                int rank = rank(mappingOrder.order, PACEInfo.toMappingType(oid)) * 16
                        + rank(agreementOrder.order, PACEInfo.toKeyAgreementAlgorithm(oid));
                if (rank < bestRank) {
                    best = (PACEInfo) info;
                    bestRank = rank;
                }
            }
        }
        return best;
    }

    /** Position in the order; values not listed rank after all listed ones. */
    private static int rank(List<?> order, Object value) {
        int index = order.indexOf(value);
        // Unlisted values get order.size(), one past the last index. They tie with each other and
        // lose to every listed value.
        return index < 0 ? order.size() : index;
    }
}
