/*
 * Copies a model VIZ capture, the MRZ type found by its OCR session, and the quality and feature
 * checks of the captured image into log-tree nodes. The capture projection writes into a target
 * node the caller supplies and updates any result node it already holds, while the quality and
 * feature projections build new nodes. Each check becomes a pair of its required flag and its
 * result's enum name, through ProjectionSupport.toName.
 */
package nl.galtatia.logging;

import java.util.Arrays;

import nl.galtatia.logging.data.Features;
import nl.galtatia.logging.data.QualityCriteria;
import nl.galtatia.logging.data.VIZCapture;
import nl.galtatia.logging.data.VIZCaptureResult;
import nl.galtatia.mrtd.model.Dimension;
import nl.galtatia.mrtd.model.Feature;
import nl.galtatia.mrtd.model.QualityCriterion;
import nl.galtatia.mrtd.model.VIZOCRSession;

/**
 * Projects a VIZ capture of the model and the checks on its image onto the log tree.
 */
public class VIZProjector {
    /**
     * The package-private constructor accepts any ProjectionSupport; create always returns this
     * one instance.
     */
    private static final VIZProjector INSTANCE = new VIZProjector(ProjectionSupport.create());
    private final ProjectionSupport projectionSupport;

    VIZProjector(final ProjectionSupport projectionSupport) {
        this.projectionSupport = projectionSupport;
    }

    public static VIZProjector create() {
        return INSTANCE;
    }

    /**
     * Fills the target capture in place. Its result is created when the capture has a result or
     * when an OCR session gives the MRZ type.
     */
    Optional<VIZCapture> from(
        final nl.galtatia.mrtd.model.VIZCapture capture, final VIZOCRSession ocrSession, final VIZCapture target
    ) {
        if (target == null) {
            return Optional.empty();
        }
        // The capture may be null while an OCR session is present; its result is read up front so
        // both sources share the check below.
        final nl.galtatia.mrtd.model.VIZCaptureResult captureResult = capture == null ? null : capture.getResult();
        if (capture != null) {
            if (capture.getAllowedPageConfigurations() != null) {
                final String[] configurations = capture.getAllowedPageConfigurations().toArray(new String[0]);
                // Sorting makes the logged order independent of the model collection's iteration
                // order.
                Arrays.sort(configurations);
                target.setAllowedPageConfigurations(configurations);
            }
            // Failure cause and cancellation time are overwritten even when null.
            target.setFailureCause(capture.getFailureCause());
            target.setCancelledAfter(capture.getCancelledAfter());
        }
        // With nothing for the result, the target keeps whatever result node it already had, or
        // none.
        if (captureResult == null && ocrSession == null) {
            return Optional.of(target);
        }
        // An existing result is updated rather than replaced, so a call with only an OCR session
        // sets the MRZ type and keeps the page fields from an earlier call.
        VIZCaptureResult result = target.getResult();
        if (result == null) {
            result = new VIZCaptureResult();
            target.setResult(result);
        }
        if (captureResult != null) {
            result.setPageCaptureConfigurationName(captureResult.getPageCaptureConfigurationName());
            result.setDocumentFirstSeenAfter(captureResult.getDocumentFirstSeenAfter());
            result.setDocumentCapturedAfter(captureResult.getDocumentCapturedAfter());
            result.setNumberOfFullResAttempts(captureResult.getNumberOfFullResAttempts());
            result.setFileSize(captureResult.getFileSize());
            final Dimension dimension = captureResult.getDimension();
            // Width 1920 and height 1080 give "1920x1080"; without a dimension the field is set to
            // null.
            result.setDimension(dimension == null ? null : dimension.getWidth() + "x" + dimension.getHeight());
        }
        if (ocrSession != null) {
            result.setMrzType(projectionSupport.toName(ocrSession.getMrzType()));
        }
        return Optional.of(target);
    }

    Optional<QualityCriteria> from(final nl.galtatia.mrtd.model.QualityCriteria qualityCriteria) {
        if (qualityCriteria == null) {
            return Optional.empty();
        }
        final QualityCriteria result = new QualityCriteria();
        result.setNoFinger(from(qualityCriteria.getNoFinger()));
        result.setNoGlare(from(qualityCriteria.getNoGlare()));
        result.setSharpImage(from(qualityCriteria.getSharpImage()));
        return Optional.of(result);
    }

    Optional<Features> from(final nl.galtatia.mrtd.model.Features features) {
        if (features == null) {
            return Optional.empty();
        }
        final Features result = new Features();
        result.setFaceImage(from(features.getFaceImage()));
        result.setMrz(from(features.getMrz()));
        result.setQrCode(from(features.getQRCode()));
        result.setDocument(from(features.getDocument()));
        return Optional.of(result);
    }

    /**
     * A missing criterion stays null; otherwise its required flag and its result's enum name form
     * the log criterion.
     */
    private QualityCriteria.Criterion from(final QualityCriterion criterion) {
        return criterion == null ? null
            : new QualityCriteria.Criterion(criterion.isRequired(), projectionSupport.toName(criterion.getResult()));
    }

    private Features.Feature from(final Feature feature) {
        return feature == null ? null
            : new Features.Feature(feature.isRequired(), projectionSupport.toName(feature.getResult()));
    }
}
