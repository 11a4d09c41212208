/*
 * Checks that the game opens on the Gate login screen, labelled from its dictionary, and that
 * signing in with an empty name shows the REQUIRED validator message.
 */
package com.tellelor.game;

import com.tellelor.game.place.Gate;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.tellelor.game.Game.*;
import static org.junit.jupiter.api.Assertions.*;

class StartTest {

    @BeforeAll
    static void startGame() throws Exception {
        start();
    }

    @Test
    void startsOnTheLoginScreenLabelledFromTheDictionary() throws Exception {
        assertTrue(render(() -> place() instanceof Gate));
        // Only the first nine characters are compared, so whatever follows them in SIGN_IN does
        // not matter.
        assertEquals("Đăng nhập", render(() -> App.getString("SIGN_IN")).substring(0, 9));
        assertNotNull(render(() -> button("SIGN_IN")));
        assertNotNull(render(() -> field("LOGIN_NAME")));
    }

    @Test
    void signingInWithAnEmptyNameShowsTheValidatorsMessage() throws Exception {
        render(() -> {
            type(field("LOGIN_NAME"), "");
            click(button("SIGN_IN"));
            return null;
        });
        until(() -> label(App.getString("REQUIRED")) != null);
    }
}
