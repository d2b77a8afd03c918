/*
 * Gives static access to localized strings, images, icons and integers from the resource bundle
 * named by BUNDLE_NAME, loaded through this class's class loader. Each static method passes its
 * key to the matching Impl method of the single private instance inherited from MessagesBase. The
 * public constants are keys in that bundle for messages about preprocessing on the target.
 */
package oracle.dbtools.transfer;

import java.awt.Image;

import javax.swing.Icon;

import oracle.dbtools.raptor.utils.MessagesBase;

public class TransferMessages extends MessagesBase {
    public static final String TransferControlTask_doPreprocessingOnTarget_noSpace = "TransferControlTask.doPreprocessingOnTarget.noSpace";
    public static final String TransferControlTask_doPreprocessingOnTarget_noTgtDir = "TransferControlTask.doPreprocessingOnTarget.noTgtDir";
    public static final String TransferControlTask_doPreprocessingOnTarget_warn = "TransferControlTask.doPreprocessingOnTarget.warn";
    public static final String TransferControlTask_doPreprocessingOnTarget_noSpaceDetail = "TransferControlTask.doPreprocessingOnTarget.noSpaceDetail";

    private static final String BUNDLE_NAME = "oracle.dbtools.transfer.TransferMessages";

    /**
     * Created when the class loads, so the bundle is set up once and shared by all the static
     * methods.
     */
    private static final TransferMessages INSTANCE = new TransferMessages();

    private TransferMessages() {
        super(BUNDLE_NAME, TransferMessages.class.getClassLoader());
    }

    public static String getString(final String key) {
        return INSTANCE.getStringImpl(key);
    }

    /**
     * Short alias that returns exactly what getString returns for the same key.
     */
    public static String get(final String key) {
        return getString(key);
    }

    public static Image getImage(final String key) {
        return INSTANCE.getImageImpl(key);
    }

    /**
     * The arguments go with the key to formatImpl, which builds the message from the bundle text.
     */
    public static String format(final String key, final Object...v) {
        return INSTANCE.formatImpl(key, v);
    }

    public static Icon getIcon(final String key) {
        return INSTANCE.getIconImpl(key);
    }

    public static Integer getInteger(final String key) {
        return INSTANCE.getIntegerImpl(key);
    }
}
