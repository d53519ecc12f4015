/*
 * An entry screen that only forwards to HomeContainerActivity and closes itself at once.
 */
package com.lanvomex.rycldw;

import android.content.Intent;
import android.os.Bundle;

import com.lanvomex.rycldw.base.BaseActivity;
import com.lanvomex.rycldw.util.LogUtil;

public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        LogUtil.i("MainActivity", "Redirecting to HomeContainerActivity");
        
        // 跳转到主容器页面
        Intent intent = new Intent(MainActivity.this, HomeContainerActivity.class);
        // CLEAR_TOP closes any activities above an existing HomeContainerActivity in the task
        // instead of stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        
        // 关闭自身
        finish();
    }
}
