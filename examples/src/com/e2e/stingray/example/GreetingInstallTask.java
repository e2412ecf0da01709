/*
 * Deploys a service that writes the value of its greeting.text property, UTF-8 encoded, to
 * greeting/greeting.txt under the install root.
 */
package com.e2e.stingray.example;

import com.e2e.stingray.installer.base.Settings;
import com.e2e.stingray.installer.base.tasks.ServiceInstallTask;
import com.e2e.stingray.installer.base.util.FileUtil;
import com.e2e.stingray.installer.base.util.MessageProvider;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.w3c.dom.Element;

/**
 * The example's service: writes its greeting.text property to greeting/greeting.txt.
 */
public class GreetingInstallTask extends ServiceInstallTask {

    public GreetingInstallTask(MessageProvider messageProvider, Element element) {
        super(messageProvider, element);
    }

    @Override
    protected void deployService() {
        File file = Settings.getRootFile("greeting", "greeting.txt");
        // Files.write does not create missing folders, so the greeting folder is made first.
        FileUtil.mkdirs(file.getParentFile());
        try {
            Files.write(file.toPath(), getPropertyValue("greeting.text").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // deployService declares no checked exception, so the I/O failure is rethrown
            // unchecked.
            throw new UncheckedIOException(e);
        }
    }
}
