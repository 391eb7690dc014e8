/*
 * Builds an intent for the task action. Each instance gets a random data URI and a task name.
 * addAction then opens numbered action bundles stored as extras "action1", "action2" and so on,
 * and the add*Arg methods put numbered arguments into the most recent one. Example:
 * addAction(5).addStringArg("a").addBooleanArg(true) yields extra action1 holding action=5,
 * arg:1="a" and arg:2=true.
 */
package com.galnono.common.api;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.Random;

@SuppressLint("ParcelCreator")
public class TaskerIntent extends Intent {

    private static Random random = new Random();
    private int actionIndex = 0;
    private int argCount;

    private String randomId() {
        return Long.toString(random.nextLong());
    }

    // Set the data uri to be unique among all other task.
    private void setUniqueDataUri() {
        this.setData(Uri.parse("id:" + this.randomId()));
    }

    private void setTaskName(String name) {
        this.putExtra("version_number", "1.1");
        this.putExtra("task_name", name);
    }

    public TaskerIntent() {
        super("net.dinglisch.android.tasker.ACTION_TASK");

        this.setUniqueDataUri();
        // Without a given name, the task is named by a fresh random number.
        this.setTaskName(this.randomId());
    }

    public TaskerIntent(String name) {
        super("net.dinglisch.android.tasker.ACTION_TASK");

        this.setUniqueDataUri();
        this.setTaskName(name);
    }

    // Gets a bundle for the current action
    private Bundle currentActionBundle() {
        Bundle result = null;

        // argCount starts at 1 for each action and grows after each argument, so ten arguments fit
        // and an eleventh finds 11 > 10 and is refused.
        if (this.argCount > 10) {
            Log.e("TaskerIntent", "maximum number of arguments exceeded ("
                    + Integer.toString(10) + ")");
        } else {
            String key = "action" + Integer.toString(this.actionIndex);

            // Before any addAction, actionIndex is 0 and "action0" is never stored, so arguments
            // are dropped with a log.
            if (this.hasExtra(key)) {
                result = this.getBundleExtra(key);
            } else {
                Log.e("TaskerIntent", "no actions added yet");
            }
        }

        return result;
    }

    // Adds an action with the given code to the intent
    public TaskerIntent addAction(int code) {
        this.actionIndex += 1;
        // Resetting to 1 makes each new action number its arguments from arg:1 again.
        this.argCount = 1;

        Bundle bundle = new Bundle();
        bundle.putInt("action", code);

        this.putExtra("action" + Integer.toString(this.actionIndex), bundle);

        return this;
    }

    // Adds a string argument to the current action
    public TaskerIntent addStringArg(String value) {
        Bundle bundle = this.currentActionBundle();

        if (bundle != null) {
            bundle.putString("arg:" + Integer.toString(this.argCount),
                    value);

            this.argCount += 1;
        }

        return this;
    }

    // Adds a boolean argument to the current action
    public TaskerIntent addBooleanArg(boolean value) {
        Bundle bundle = this.currentActionBundle();

        if (bundle != null) {
            bundle.putBoolean("arg:" + Integer.toString(this.argCount),
                    value);

            this.argCount += 1;
        }

        return this;
    }

}
