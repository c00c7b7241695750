/*
 * Stand-in for the support library's Fragment, under the shortened name the app was built
 * against. It hands on to the framework's android.app.Fragment; only the members the app calls.
 */
package android.support.v4.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class i extends android.app.Fragment {

    /** onCreateView. */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /** onActivityResult. */
    public void a(int requestCode, int resultCode, Intent data) {
    }

    /** onResume. */
    public void t() {
    }

    /** onDestroy. */
    public void v() {
    }

    /** getContext. */
    public final Context i() {
        return getContext();
    }

    /** getActivity. */
    public final Activity j() {
        return getActivity();
    }

    /** getResources. */
    public final Resources k() {
        return getResources();
    }

    /** getString. */
    public final String a(int resId) {
        return getString(resId);
    }

    /** startActivity. */
    public final void a(Intent intent) {
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        a(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        t();
    }

    @Override
    public void onDestroy() {
        v();
        super.onDestroy();
    }
}
