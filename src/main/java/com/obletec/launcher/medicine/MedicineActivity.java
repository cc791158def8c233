/*
 * Opens no screen of its own: on creation it starts ClockActivity with the "medicine" extra set to
 * true and closes at once, with left-slide animations on entry and right-slide ones on exit. Two
 * static helpers swap each space for a marker string and back.
 */
package com.obletec.launcher.medicine;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obletec.launcher.R;
import com.obletec.launcher.clock.ClockActivity;

public class MedicineActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        Intent next = new Intent(this, ClockActivity.class);
        next.putExtra("medicine", true);
        startActivity(next);

        finish();
    }

    public static String encode(String medicine) {
        return medicine.replaceAll(" ", "<UNCOMPLICATED_SPACE>");
    }

    public static String decode(String medicine) {
        return medicine.replaceAll("<UNCOMPLICATED_SPACE>", " ");
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
