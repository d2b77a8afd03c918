/*
 * Loads a resource bundle for the default locale through the given class loader and answers keys
 * from it as text, MessageFormat patterns, integers or images. An image key's text is a resource
 * path for the same loader. Lookups fall back to the key itself, so formatImpl formats the key and
 * getIntegerImpl returns null when the key isn't a number.
 */
package oracle.dbtools.raptor.utils;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Base of the message classes: looks keys up in a resource bundle loaded by name.
 * A missing bundle or key gives back the key itself.
 */
public abstract class MessagesBase {

    private final ResourceBundle bundle;

    private final ClassLoader loader;

    protected MessagesBase(String bundleName, ClassLoader loader) {
        this.loader = loader;
        ResourceBundle b = null;
        try {
            b = ResourceBundle.getBundle(bundleName, Locale.getDefault(), loader);
        } catch (MissingResourceException e) {
            b = null;
        }
        bundle = b;
    }

    protected String getStringImpl(String key) {
        try {
            // A null bundle means it was missing at construction.
            return bundle == null ? key : bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    protected String formatImpl(String key, Object... args) {
        return MessageFormat.format(getStringImpl(key), args);
    }

    protected Integer getIntegerImpl(String key) {
        try {
            // Surrounding spaces are trimmed, so "12 " gives 12 and "abc" gives null.
            return Integer.valueOf(getStringImpl(key).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    protected Image getImageImpl(String key) {
        // A path the loader can't find gives null instead of an image.
        URL url = loader.getResource(getStringImpl(key));
        return url == null ? null : Toolkit.getDefaultToolkit().getImage(url);
    }

    protected Icon getIconImpl(String key) {
        URL url = loader.getResource(getStringImpl(key));
        return url == null ? null : new ImageIcon(url);
    }
}
