package com.torrolix.and.keymapper;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.torrolix.and.keymapper.domain.TestService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The notification's TOGGLE goes through the orchestrator to the service the start bound. */
@RunWith(RobolectricTestRunner.class)
public class KeyMapperOrchestratorServiceTest {
    @After
    public void tearDown() {
        KeyMapperActivityTest.stop();
    }

    private static void toggle() {
        Robolectric.buildIntentService(KeyMapperOrchestratorService.class, new Intent("com.torrolix.and.keymapper.TOGGLE")).create().startCommand(0, 1);
    }

    @Test
    public void toggleHidesAndShowsTheWindow() throws Exception {
        KeyMapperService service = KeyMapperActivityTest.paidStart();
        assertTrue(service.isWindowShown());
        toggle();
        assertTrue(TestService.await(() -> !service.isWindowShown()));
        toggle();
        assertTrue(TestService.await(service::isWindowShown));
    }
}
