package com.norletor.keyboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: shows the keyboard on a text field with the subtype -Dsubtype (en_US by
 * default), touches the keys of -Dkeys and prints what the field, the candidate strip and the
 * keyboard show.
 */
@RunWith(RobolectricTestRunner.class)
public class StartKeyboard {

    @Test
    public void start() {
        KeyboardHost host = KeyboardHost.start(System.getProperty("subtype", "en_US"));
        host.type(System.getProperty("keys", ""));
        System.out.println("text: " + host.text());
        System.out.println("suggestions: " + host.suggestions());
        System.out.println("keyboard shown: " + host.isKeyboardShown());
    }
}
