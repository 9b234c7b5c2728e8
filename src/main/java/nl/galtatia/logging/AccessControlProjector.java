/*
 * Copies the BAC, PACE and EAC-TA verdicts and reasons, the PACE algorithm and parameters used,
 * and the credential types from the mrtd model's AccessControlStatus onto the logging
 * AccessControlStatus. Values are turned into text through ProjectionSupport.
 */
package nl.galtatia.logging;

import java.util.List;

import nl.galtatia.logging.data.AccessControlStatus;

import org.jmrtd.lds.PACEInfo;

/**
 * Copies the access-control outcome of the model onto the chip's log node, enums as names.
 */
public class AccessControlProjector {
    /**
     * One shared instance is built when the class loads and create always returns it. The
     * package-private constructor lets other code in the package supply its own ProjectionSupport.
     */
    private static final AccessControlProjector INSTANCE = new AccessControlProjector(ProjectionSupport.create());
    private final ProjectionSupport projectionSupport;

    AccessControlProjector(final ProjectionSupport projectionSupport) {
        this.projectionSupport = projectionSupport;
    }

    public static AccessControlProjector create() {
        return INSTANCE;
    }

    /**
     * Fills the target in place; with either argument null nothing changes.
     */
    Optional<AccessControlStatus> project(
        final nl.galtatia.mrtd.model.AccessControlStatus status, final AccessControlStatus target
    ) {
        if (status == null || target == null) {
            return Optional.empty();
        }
        target.setBACVerdict(projectionSupport.toName(status.getBAC()));
        target.setBACReason(projectionSupport.toName(status.getBACReason()));
        target.setPACEVerdict(projectionSupport.toName(status.getPACE()));
        target.setPACEReason(projectionSupport.toName(status.getPACEReason()));
        target.setEACTAVerdict(projectionSupport.toName(status.getEACTA()));
        target.setEACTAReason(projectionSupport.toName(status.getEACTAReason()));
        final PACEInfo paceInfo = status.getPACEInfo();
        // Without PACEInfo, both the algorithm OID and the domain parameter id are set to null, so
        // earlier values in the target are cleared.
        target.setUsedPACEAlgorithmOID(paceInfo == null ? null : paceInfo.getObjectIdentifier());
        target.setUsedPACEDomainParametersID(
            paceInfo == null ? null : projectionSupport.bigIntegerToString(paceInfo.getParameterId())
        );
        final List<nl.galtatia.mrtd.model.AccessControlStatus.AccessCredentialType> credentials = status.getCredentialTypesUsed();
        // A null list stays null in the target, while an empty list becomes an empty array.
        // Otherwise the names keep the list's order.
        if (credentials == null) {
            target.setCredentialTypesUsed(null);
        } else {
            final String[] names = new String[credentials.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = projectionSupport.toName(credentials.get(i));
            }
            target.setCredentialTypesUsed(names);
        }
        return Optional.of(target);
    }
}
