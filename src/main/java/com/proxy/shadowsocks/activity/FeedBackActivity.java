/*
 * Builds a feedback message from four checkable problem items and free text, then hands it to an
 * email app through an ACTION_SENDTO mailto intent. The submit menu item first checks for a
 * network and for a non-empty message. The email link sends the message directly. finish is
 * overridden so every exit path plays the same slide animation.
 */
package com.proxy.shadowsocks.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.proxy.shadowsocks.base.BaseActivity;
import com.proxy.shadowsocks.utils.AppUtils;

import free.vpn.unblock.proxy.sailfish.pro.R;

public class FeedBackActivity extends BaseActivity implements View.OnClickListener {

    private CheckedTextView problemQ1;
    private CheckedTextView problemQ2;
    private CheckedTextView problemQ3;
    private CheckedTextView problemQ4;
    private EditText messageInput;

    /**
     * ACTION_SENDTO with a mailto URI goes to email apps. If startActivity throws, for example
     * when no app handles the intent, the exception is printed and the user sees nothing.
     */
    private void sendEmail(String text) {
        try {

            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:" + getString(R.string.snap_mail)));
            intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback for " + getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.feed_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });
    }

    private void initViews() {
        problemQ1 = findViewById(R.id.feed_problem_group_q1);
        problemQ2 = findViewById(R.id.feed_problem_group_q2);
        problemQ3 = findViewById(R.id.feed_problem_group_q3);
        problemQ4 = findViewById(R.id.feed_problem_group_q4);
        problemQ1.setOnClickListener(this);
        problemQ2.setOnClickListener(this);
        problemQ3.setOnClickListener(this);
        problemQ4.setOnClickListener(this);
        TextView email = findViewById(R.id.feed_snap_email);
        email.setOnClickListener(this);
        // setFlags replaces all paint flags, so only underline and anti-aliasing stay set on the
        // email link.
        email.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        messageInput = findViewById(R.id.feed_problem_message);
        // Multi-line text input that wraps instead of scrolling sideways.
        messageInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        messageInput.setHorizontallyScrolling(false);
        messageInput.setSingleLine(false);
    }

    private void goBack() {
        finish();
    }

    /**
     * Each checked item's text is added followed by "&", then "others:" and the free text if any.
     * Example: Q1 and Q3 checked with message "slow" gives "Q1&Q3&others:slow". Only Q2 checked
     * with no message gives "Q2&", which is trimmed to "Q2". Nothing checked and no message gives
     * an empty string.
     */
    private String buildProblemText() {
        StringBuilder sb = new StringBuilder();

        if (problemQ1.isChecked()) {
            sb.append(problemQ1.getText().toString());
            sb.append("&");
        }

        if (problemQ2.isChecked()) {
            sb.append(problemQ2.getText().toString());
            sb.append("&");
        }

        if (problemQ3.isChecked()) {
            sb.append(problemQ3.getText().toString());
            sb.append("&");
        }

        if (problemQ4.isChecked()) {
            sb.append(problemQ4.getText().toString());
            sb.append("&");
        }

        String msg = messageInput.getText().toString();
        if (!TextUtils.isEmpty(msg)) {
            sb.append("others:");
            sb.append(msg);
        }

        String str = sb.toString();

        // None of the separators here is "#", so this only drops a "#" that starts the first
        // item's own text or the message.
        if (str.startsWith("#")) {
            str = str.substring(1, str.length());
        }

        // At most one trailing "&" is removed. It is only there when no free text follows the last
        // checked item.
        if (str.endsWith("&")) {
            str = str.substring(0, str.length() - 1);
        }

        return str;
    }

    private void submitFeedback() {

        String text = buildProblemText();

        // The network is checked first, so when offline the user gets the network toast even if
        // the message is empty.
        if (!AppUtils.isNetworkAvailable(getBaseContext())) {
            Toast.makeText(getApplicationContext(), R.string.feedback_toast_required, Toast.LENGTH_SHORT)
                    .show();
        } else if (TextUtils.isEmpty(text)) {
            Toast.makeText(getApplicationContext(), R.string.feedback_toast_no_message, Toast.LENGTH_SHORT)
                    .show();
        } else {

            sendEmail(text);
        }

    }

    @Override
    public void finish() {
        super.finish();
        // This override covers goBack, the home item and the toolbar arrow, so every exit slides
        // out to the right.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }
    }

    /**
     * Each tap flips its item's checked state. The email link opens the mail with the form's text.
     * Other ids do nothing here.
     */
    @Override
    public void onClick(View v) {

        int id = v.getId();
        switch (id) {
            case R.id.feed_problem_group_q1:
                problemQ1.setChecked(!problemQ1.isChecked());
                break;
            case R.id.feed_problem_group_q2:
                problemQ2.setChecked(!problemQ2.isChecked());
                break;
            case R.id.feed_problem_group_q3:
                problemQ3.setChecked(!problemQ3.isChecked());
                break;
            case R.id.feed_problem_group_q4:
                problemQ4.setChecked(!problemQ4.isChecked());
                break;
            case R.id.feed_snap_email:
                // Unlike the submit menu item, this sends without checking for a network or an
                // empty message.
                sendEmail(buildProblemText());
                break;
            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The toolbar is set up before the form views; the two do not depend on each other.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed);
        initToolbar();
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_feedback, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        if (item.getItemId() == android.R.id.home) {
            finish();
            ret = true;
        } else if (item.getItemId() == R.id.feedback_submit) {
            submitFeedback();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returns true for any non-null menu so the menu is shown; a null menu falls through to
        // the superclass.
        if (menu != null) {
            try {
                menu.findItem(R.id.feedback_submit);
                return true;
            } catch (Exception e) {
                // do nothing
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

}
