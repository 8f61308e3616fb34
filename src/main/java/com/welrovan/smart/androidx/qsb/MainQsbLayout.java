package com.welrovan.smart.androidx.qsb;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.launcher3.R;
import com.welrovan.smart.androidx.search.SearchRecyclerAdapter;

/**
 * The search screen's input bar: typing updates the results at once, the keyboard's search key
 * searches the web for the text, and a progress bar shows while the search data loads.
 */
public class MainQsbLayout extends FrameLayout {

    private EditText mInput;
    private View mProgress;
    private View mClear;
    private SearchRecyclerAdapter<?> mAdapter;

    public MainQsbLayout(Context context) {
        this(context, null);
    }

    public MainQsbLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainQsbLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.search_qsb_bar, this, true);
        mInput = findViewById(R.id.search_input);
        mProgress = findViewById(R.id.search_progress);
        mClear = findViewById(R.id.search_clear);
        mClear.setOnClickListener(v -> clearInput());
    }

    /** Connects the bar to the results list; call once, before the bar is used. */
    public void initialize(RecyclerView recyclerView, SearchRecyclerAdapter<?> adapter) {
        mAdapter = adapter;
        mInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mClear.setVisibility(s.length() > 0 ? VISIBLE : GONE);
                mAdapter.setQuery(s.toString());
            }
        });
        mInput.setOnEditorActionListener((v, actionId, event) -> {
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId == EditorInfo.IME_ACTION_SEARCH || enter) {
                mAdapter.openWebSearch(mInput.getText().toString());
                return true;
            }
            return false;
        });
        // Scrolling the results puts the keyboard away, so it does not cover them.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) hideKeyboard();
            }
        });
    }

    public void updateLoading(boolean loading) {
        mProgress.setVisibility(loading ? VISIBLE : GONE);
    }

    /** The search screen is shown: the input takes the focus and the keyboard opens. */
    public void onShown() {
        mInput.requestFocus();
        mInput.post(() -> {
            InputMethodManager imm = getContext().getSystemService(InputMethodManager.class);
            if (imm != null) imm.showSoftInput(mInput, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    public void clearInput() {
        mInput.setText("");
    }

    /** Back to an empty, unfocused bar with the keyboard closed. */
    public void resetSearch() {
        clearInput();
        mInput.clearFocus();
        hideKeyboard();
    }

    /** Shows the current query's results again (after the apps changed). */
    public void resetBuildUI() {
        if (mAdapter != null) mAdapter.refresh();
    }

    public void hideKeyboard() {
        InputMethodManager imm = getContext().getSystemService(InputMethodManager.class);
        if (imm != null) imm.hideSoftInputFromWindow(mInput.getWindowToken(), 0);
    }
}
