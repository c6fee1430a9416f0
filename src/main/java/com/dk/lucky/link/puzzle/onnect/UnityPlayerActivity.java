package com.dk.lucky.link.puzzle.onnect;

import android.app.Activity;

/**
 * Stand-in: in the game this activity hosts the Unity player, and the Unity engine is not part of
 * this project. Here it is a plain activity for ApplicationTools to extend.
 */
public class UnityPlayerActivity extends Activity {
}
