/*
 * Shows one adjustment slider for the argument category and reports user changes through the
 * callback as a fraction of the bar's maximum. The message code is chosen from the category name
 * ("美颜" 5, "瘦脸" 4, "大眼" 3) and sent with the value and the note id as an int. onReceiveBroadcast
 * keeps the bar in step from outside. Codes 1 and 2 reset it, codes 3 to 5 set it when the code
 * and resource id match this category, code 6 sends the first magicNote source with code 8, and
 * code 7 disables the controls. After layout, findView also reports the content height with code
 * 7.
 */
package com.pribelor.elrerix.avatar.ui.main.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pribelor.elrerix.avatar.R;
import com.pribelor.elrerix.avatar.config.ParamKeys;
import com.pribelor.elrerix.avatar.entity.CategoryInfo;
import com.pribelor.elrerix.avatar.mvp.BasePresenter;
import com.pribelor.elrerix.avatar.mvp.CallbackMvpFragment;
import com.pribelor.elrerix.avatar.util.NumberFormatUtil;
import com.prirara.basic.utils.CollectionUtil;

public class SeekBarFragment extends CallbackMvpFragment {
    private TextView disabledText;
    private SeekBar seekBar;
    private TextView nameText;
    private TextView progressText;
    private CategoryInfo category;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, String tag) {
        return inflater.inflate(R.layout.main_seekbar_fragment, container, false);
    }

    @Override
    public Context getViewContext() {
        return getContext();
    }

    @Override
    public void findView() {
        disabledText = (TextView) findViewById(R.id.disabled_tv);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are reported, so the setProgress calls made by broadcasts send
                // no dispatch.
                if (fromUser && callback != null && category != null && category.categoryNote != null) {
                    // For example, progress 30 with a max of 100 gives 0.3; its percentage, 30, is
                    // formatted for progressText and 0.3 is dispatched.
                    float value = (float) progress / seekBar.getMax();
                    // A name outside the three cases dispatches with code 0, and a null name makes
                    // the string switch throw NullPointerException.
                    int messageCode = 0;
                    switch (getPageName()) {
                        case "美颜":
                            messageCode = 5;
                            break;
                        case "瘦脸":
                            messageCode = 4;
                            break;
                        case "大眼":
                            messageCode = 3;
                            break;
                    }
                    int categoryId = Integer.parseInt(category.categoryNote.id);
                    progressText.setText(
                            "+" + NumberFormatUtil.formatTwoDecimals(getContext(), value * 100) + "%");
                    callback.dispatch(SeekBarFragment.this, messageCode, value, categoryId);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        nameText = (TextView) findViewById(R.id.name_tv);
        progressText = (TextView) findViewById(R.id.progress_tv);
        View contentView = findViewById(R.id.content_ll);
        // Posting defers the read until after the pending layout pass, since getHeight is 0 before
        // the view is laid out.
        contentView.post(new Runnable() {
            @Override
            public void run() {
                int height = contentView.getHeight();
                callback.dispatch(SeekBarFragment.this, 7, height);
            }
        });
    }

    @Override
    public void initialize() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            category = bundle.getParcelable(ParamKeys.DATA);
            // nameText comes from findView, so findView has to run before initialize.
            if (category != null && !CollectionUtil.isEmpty(category.magicNote)) {
                nameText.setText(category.categoryNote.name);
            }
        }
    }

    @Override
    public void onReceiveBroadcast(int code, Bundle args) {
        super.onReceiveBroadcast(code, args);
        switch (code) {
            case 1:
                // RES_ID is read as an int and widened to float, and getCategoryId is widened the
                // same way, so integer ids such as -3 compare exactly.
                float other = args.getInt(ParamKeys.RES_ID);
                if (other == getCategoryId()) {
                    seekBar.setProgress(0);
                    progressText.setText("");
                }
                break;
            case 2:
                seekBar.setProgress(0);
                progressText.setText("");
                break;
            case 3:
            case 4:
            case 5:
                float value = args.getFloat(ParamKeys.VALUE);
                float resid = args.getInt(ParamKeys.RES_ID);
                // Each code pairs with one fixed id: 5 with -3, 3 with -10 and 4 with -2. Both
                // this category and the broadcast must carry that id, otherwise nothing changes.
                if (code == 5 && -3 == getCategoryId() && -3.0F == resid) {
                    applyProgress(value);
                } else if (code == 3 && getCategoryId() == -10 && -10.0F == resid) {
                    applyProgress(value);
                } else if (code == 4 && getCategoryId() == -2 && resid == -2.0F) {
                    applyProgress(value);
                }
                break;
            case 6://恢复默认值
                // Sends the first magicNote entry's source with code 8; only magicNote is checked
                // here, so category must already be set.
                if (callback != null&&!CollectionUtil.isEmpty(category.magicNote)) {
                    String url = category.magicNote.get(0).note.source;
                    callback.dispatch(SeekBarFragment.this, 8, url, getCategoryId());
                }
                break;
            case 7:
                float resId = args.getInt(ParamKeys.RES_ID);
                // The controls stay disabled until a matching code 3, 4 or 5 reaches
                // applyProgress, the only place that enables them again.
                if (getCategoryId() == resId) {
                    setControlsDisabled(true);
                }
                break;
            default:
                break;
        }
    }

    private void applyProgress(float value) {
        setControlsDisabled(false);
        // value is a fraction of the maximum: 0.456 with a max of 100 gives 45.6, which is set as
        // 45 and passed to formatInteger for the label.
        float progress = seekBar.getMax() * value;
        seekBar.setProgress((int) progress);
        progressText.setText("+" + NumberFormatUtil.formatInteger(getContext(), progress) + "%");
    }

    private void setControlsDisabled(boolean disabled) {
        if (disabled) {
            seekBar.setEnabled(false);
            disabledText.setVisibility(View.VISIBLE);
            // The text currently shown is used as the format pattern and filled with the page
            // name.
            disabledText.setText(String.format(disabledText.getText().toString(), getPageName()));
        } else {
            seekBar.setEnabled(true);
            disabledText.setVisibility(View.GONE);
        }
    }

    @Override
    public String getPageName() {
        return category != null && category.categoryNote != null ? category.categoryNote.name : null;
    }

    public int getCategoryId() {
        // Gives 0 when the category or its note is absent; an id that is not numeric throws
        // NumberFormatException.
        return category != null && category.categoryNote != null ? Integer.parseInt(category.categoryNote.id) : 0;
    }

    @Override
    public BasePresenter createPresenter() {
        // No presenter is created for this fragment.
        return null;
    }
}
