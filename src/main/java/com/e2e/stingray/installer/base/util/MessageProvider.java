/*
 * Resolves message keys against a caller-supplied bundle first and a base bundle second, formats
 * them with MessageFormat, and substitutes product.* placeholders. The constructor collects each
 * product.* key of the base bundle together with its resolved text, and getMessage applies those
 * pairs to any result containing "product.".
 */
package com.e2e.stingray.installer.base.util;

import com.e2e.stingray.installer.base.Logger;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This class can be primed with a custom scoped resource bundle, and also fetches strings from the larger installer bundle.
 *
 */
public class MessageProvider {

    private static final String BASE_BUNDLE = "com.e2e.stingray.installer.installerBundle";

    private static final String PRODUCT = "product.";

    private final ResourceBundle resourceBundle;

    private final ResourceBundle baseBundle;

    private final List<Pair<String, String>> replacements = new ArrayList<>();

    public MessageProvider(String bundle) {
        this(BASE_BUNDLE, bundle);
    }

    public MessageProvider(ResourceBundle rb) {
        this(BASE_BUNDLE, rb);
    }

    public MessageProvider(String base, String bundle) {
        this(base, ResourceBundle.getBundle(bundle, Locale.getDefault()));
    }

    public MessageProvider(String base, ResourceBundle rb) {
        resourceBundle = rb;
        baseBundle = ResourceBundle.getBundle(base, resourceBundle.getLocale());

        // gather all product replacements present in the resources
        for (String key : Collections.list(baseBundle.getKeys())) {
            if (key.startsWith(PRODUCT)) {
                // Pairs are added while getMessage is already applying the list, so a product
                // value is substituted only with keys collected before it; a product key defined
                // in rb overrides the base text.
                replacements.add(new Pair<>(key, getMessage(key)));
            }
        }
    }

    public String getMessage(String key, Object... o) {
        String message = "";
        if (key != null) {
            try {
                ResourceBundle bundle = resourceBundle.containsKey(key) ? resourceBundle : baseBundle;
                String pattern = bundle.getString(key);
                // Without arguments the pattern is returned raw; with arguments "{0} files" and 3
                // gives "3 files".
                message = (o.length == 0) ? pattern : new MessageFormat(pattern).format(o);

                // If we have any product.* key in our string, replace with actual.
                if (message.contains(PRODUCT)) {
                    for (Pair<String, String> replace : replacements) {
                        // Each key acts as a regular expression and each value as a replacement
                        // string, so the dot matches any character and a $ in a value reads as a
                        // group reference.
                        message = message.replaceAll(replace.getFirst(), replace.getSecond());
                    }
                }

            } catch (MissingResourceException mre) {
                Logger.debug("Missing resource key in resource bundle: " + key);
                message = key; // if resource bundle does not contain key, the message will be the requested key
            } catch (NullPointerException npe) {
                Logger.debug("Resource key is null");
            } catch (ClassCastException cce) {
                Logger.debug("Resource key is not a string: " + key);
            }
        }
        // A null key or a non-string value yields an empty string.
        return message;
    }

    public String getMessageForKeys(String key, String ... keys) {

        // Each key is resolved on its own and passed as an argument, so "Install {0}" with key
        // p.name gives "Install " plus p.name's text.
        Object[] params = new Object[keys.length];
        for (int i = 0; i < keys.length; i++) {
            params[i] = getMessage(keys[i]);
        }

        return getMessage(key, params);
    }

}
