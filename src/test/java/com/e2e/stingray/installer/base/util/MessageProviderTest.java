/*
 * Builds a MessageProvider over a scoped bundle. It expects the bundle's keys to win,
 * product.company to be replaced inside the texts and in formatted messages, keys the bundle lacks
 * to come from the base bundle, and an unknown key to come back as itself.
 */
package com.e2e.stingray.installer.base.util;

import static org.junit.Assert.assertEquals;

import java.util.ListResourceBundle;
import java.util.Locale;

import org.junit.Test;

public class MessageProviderTest {

    @Test
    public void scopedBundleOverridesTheBaseAndProductNamesAreReplaced() {
        MessageProvider messages = new MessageProvider(new ListResourceBundle() {
            @Override
            public Locale getLocale() {
                // A bundle built directly, not through getBundle, has no locale of its own, so one
                // is supplied here.
                return Locale.ROOT;
            }

            @Override
            protected Object[][] getContents() {
                return new Object[][] {{"cli.name", "The product.company tool"}, {"own", "{0} of product.company"}};
            }
        });
        assertEquals("The e2e tool", messages.getMessage("cli.name"));
        assertEquals("3 of e2e", messages.getMessage("own", 3));
        assertEquals("The installer does not have the permissions it needs: run it as root.",
                messages.getMessageForKeys("installer.invalidPermissions", "installer.invalidPermissions.nix"));
        assertEquals("missing.key", messages.getMessage("missing.key"));
    }
}
