package com.garrevan.garrevan.view.scene;

import com.garrevan.garrevan.view.BaseActivity;

/**
 * The smart scene list ("app_smart_scene_list_new"). The screen itself is not part of this
 * project; the main screen only checks whether it is the one in front.
 */
public class SmartSceneListActivity extends BaseActivity {
}
