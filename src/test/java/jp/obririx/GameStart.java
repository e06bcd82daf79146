/*
 * Runs GameActivity through Robolectric's create, start and resume and returns the live instance.
 */
package jp.obririx;

import com.epicgames.ue4.GameActivity;

import org.robolectric.Robolectric;

/** GameActivity as the app starts it. */
public final class GameStart {
    private GameStart() {}

    public static GameActivity launch() {
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }
}
