/*
 * Shows the score query form and builds its controller by reflection from the class name in the
 * "controller_name" extra, passing this fragment as the IScoreQueryView and the activity as the
 * Context. onViewCreated then reads the current query config. It turns off sign-in when the config
 * is disabled, shows a captcha row when the last receipt has a captcha field, and fills in a saved
 * name and registration number. Both the button and the keyboard action run attempQueryCheck,
 * which checks the input and calls the controller's attemptQuery only when every check passes. The
 * controller gets the form through the getters and showProgress.
 */
package me.lannono.cetscore;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Constructor;

import me.lannono.cetscore.controller.IScoreQuery;
import me.lannono.cetscore.entities.CaptchaField;
import me.lannono.cetscore.entities.QueryConfig;
import me.lannono.cetscore.entities.QueryParam;
import me.lannono.cetscore.entities.Receipt;
import me.lannono.cetscore.manager.SharedPreferencesMananger;
import me.lannono.cetscore.query.QueryConfigManager;
import me.lannono.cetscore.utils.CommonUtils;
import me.lannono.cetscore.utils.DrawableManager;
import me.lannono.cetscore.view.interfaces.IScoreQueryView;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class HttpQueryFragment extends RoboFragment implements IScoreQueryView{

    @Inject
    SharedPreferencesMananger spMananger;
    @Inject
    QueryConfigManager configManager;
    @Inject
    Activity activity;
    @Inject
    Context context;

    /**
     * Stays null if reflection in onViewCreated fails, and the later getActionText and
     * attemptQuery calls would then throw NullPointerException.
     */
    protected IScoreQuery scoreQueryController;
    /**
     * The fully qualified class name of an IScoreQuery implementation, under the same key that
     * MainActivity and QuerySuccessActivity put on the intent for QueryActivity.
     */
    @InjectExtra("controller_name")
    String controllerName;
    QueryConfig queryConfig;
    /**
     * The platform's short animation duration in milliseconds, used for both fades in
     * showProgress.
     */
    @InjectResource(android.R.integer.config_shortAnimTime)
    int shortAnimTime;
    @InjectView(R.id.login_status_message) private TextView mLoginStatusMessageView;

    @InjectView(R.id.name) private EditText nameTextView;
    @InjectView(R.id.registration_number) private EditText registrationNumberEditText;
    @InjectView(R.id.captcha_img) ImageView captchaImageView;
    @InjectView(R.id.captcha_parent) View captchaParent;
    @InjectView(R.id.captcha)EditText captchaEditText;



    @InjectView(R.id.login_form) private View mLoginFormView;
    @InjectView(R.id.login_status) private View mLoginStatusView;
    @InjectView(R.id.sign_in_button) private Button signInButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onEvent(activity, "enter_http_query");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.activity_query, container, false);
    }
    @Override

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try{
            // The class needs a public constructor with exactly (IScoreQueryView, Context),
            // because getConstructor finds only public ones. Any failure is only printed and
            // onViewCreated carries on.
            Class<?> cls = Class.forName(controllerName);
            Constructor<?> con = cls.getConstructor(new Class<?>[]{IScoreQueryView.class,Context.class});
            scoreQueryController = (IScoreQuery) con.newInstance(this,activity);
        }catch (Exception e){
            e.printStackTrace();
        }


        Log.e("lala","before");
        queryConfig = configManager.getCurrentConfig();
        Log.e("lala","after");
        // A disabled config still draws the form. Only the sign-in button is turned off, and that
        // also blocks the keyboard submit below, which checks isEnabled.
        if(queryConfig.disable){
            signInButton.setEnabled(false);
            Toast.makeText(context,"抱歉，在线查询暂时无法使用，请等待更新或使用短信方式查询。",Toast.LENGTH_LONG).show();
        }

        // Only the last receipt is searched for a captcha field. An empty receipts list gives
        // index -1, and get throws IndexOutOfBoundsException.
        Receipt receipt = queryConfig.receipts.get(queryConfig.receipts.size()-1);
        CaptchaField field = (CaptchaField) CommonUtils.findByParam(receipt.fields, "type", "captcha");
        // When there is no captcha field, captchaParent keeps the visibility the layout gave it.
        // attempQueryCheck then needs a captcha only if that row is visible.
        if(field != null){
            captchaParent.setVisibility(View.VISIBLE);
            DrawableManager drawableManager = new DrawableManager();
            // Without a URL the captcha row still shows, but no image is loaded into
            // captchaImageView.
            if(!TextUtils.isEmpty(field.url))
                drawableManager.fetchDrawableOnThread(field.url,captchaImageView);
        }

        // Values saved from an earlier query fill in the form. A null result leaves both fields
        // empty.
        QueryParam queryParam = spMananger.getQueryParam();
        if(queryParam != null){
            nameTextView.setText(queryParam.name);
            registrationNumberEditText.setText(queryParam.registrationNumber);
        }

        // Runs after the fill-in above, so a saved registration number is enough to keep the soft
        // keyboard hidden on entry.
        if(!TextUtils.isEmpty(getRegistrationNumber())){
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // The button label comes from whichever controller was built, so the same form serves each
        // controller class.
        signInButton.setText(scoreQueryController.getActionText());
        registrationNumberEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL covers the Enter key, and both it and the custom login action submit
                // the form while the sign-in button is enabled.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    if (signInButton.isEnabled())
                        attempQueryCheck();
                    return true;
                }
                return false;
            }
        });

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attempQueryCheck();
            }
        });
    }

    /**
     * Returns the raw text with no trimming. Empty or whitespace checks happen only in
     * attempQueryCheck.
     */
    @Override
    public String getName() {
        return nameTextView.getText().toString();
    }

    @Override
    public String getRegistrationNumber() {
        return this.registrationNumberEditText.getText().toString();
    }

    @Override
    public String getCaptcha() {
        return captchaEditText.getText().toString();
    }

    /**
     * The checks run in the order registration number, name, captcha, and each failure overwrites
     * focusView. Focus therefore lands on the last failing field in that order. Example: a
     * 10-character number and an empty name both get errors, and focus goes to the name field.
     */
    void attempQueryCheck(){
        // Clears earlier errors so that only problems found in this pass are shown.
        nameTextView.setError(null);
        registrationNumberEditText.setError(null);

        boolean cancel = false;
        View focusView = null;

        String registrationNumber = this.getRegistrationNumber();
        if (TextUtils.isEmpty(registrationNumber)) {
            registrationNumberEditText.setError(getString(R.string.error_field_required));
            focusView = registrationNumberEditText;
            cancel = true;
        }else if(registrationNumber.length() < 15){
            registrationNumberEditText.setError(getString(R.string.error_invalid_password));
            focusView = registrationNumberEditText;
            cancel = true;
        }

        String name = getName();
        if (TextUtils.isEmpty(name)) {
            nameTextView.setError(getString(R.string.error_field_required));
            focusView = nameTextView;
            cancel = true;
        }

        // The captcha is required only while its row is visible, meaning the config's last receipt
        // had a captcha field.
        if(captchaParent.getVisibility() == View.VISIBLE && (TextUtils.isEmpty(captchaEditText.getText()))){
            captchaEditText.setError(getString(R.string.error_field_required));
            focusView = captchaEditText;
            cancel = true;
        }


        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Reached only when no check set cancel.
            scoreQueryController.attemptQuery();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    @Override
    public void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Both views are made visible before fading so the alpha change can be seen. Each end
            // listener then sets the final state. With show true, the status view fades to alpha 1
            // and the form fades to 0 and is then set to GONE.
            mLoginStatusView.setVisibility(View.VISIBLE);
            mLoginStatusView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            mLoginFormView.setVisibility(View.VISIBLE);
            mLoginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
        // The message is set only when showing. Hiding leaves the last text in place.
        if(show){
           mLoginStatusMessageView.setText(R.string.login_progress_signing_in);
        }
    }

}
