package com.belbero.r2;

import static com.belbero.r2.R2Host.app;
import static org.robolectric.Shadows.shadowOf;

import com.belbero.r2.stub.R2ApiServer;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The R2 example: identifies two players, posts an event and launches a feature against the R2 API
 * server stand-in, and prints each answer and the window.r2 script that R2Activity sent. Run it with:
 * mvn -q test -Dtest=R2Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class R2Example {

    @Test
    public void run() throws Exception {
        R2ApiServer server = new R2ApiServer(5000);
        server.start();
        try {
            R2.setDevToken("dev-token");
            R2.setGameToken("game-token");
            R2.setGameKey("game-key");
            R2.setEnvironmentProduction();

            System.out.println("identify 1001 Ann: " + R2Host.run(h -> R2.identify("1001", "Ann", app(), h)));
            String ann = R2.getPlayerToken();
            System.out.println("identify 1002 Bob: " + R2Host.run(h -> R2.identify("1002", "Bob", app(), h)));
            System.out.println("event: " + R2Host.run(h -> R2.event(R2.getPlayerToken(), "player_hit", 51.5f, -0.25f,
                    List.of(ann), Map.of("weapon", "rocket"), app(), h)));

            R2.launch("/home/login", R2Host.activity());
            System.out.println("launch: " + shadowOf(R2Host.launched()).getLastEvaluatedJavascript());
        } finally {
            server.stop();
        }
    }
}
