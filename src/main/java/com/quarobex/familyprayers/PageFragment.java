/*
 * Renders one page of a paged reader from data packed into its arguments bundle. newInstance
 * copies the fields of a ListItemData into the bundle, onCreate unpacks them into fields, and
 * onCreateView builds the page. Odd page numbers get a tinted background, and the author line
 * appears only when an author is given. After each layout, a listener turns scrolling on in the
 * custom scroll view only when the text is taller than the view.
 */
package com.quarobex.familyprayers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

public class PageFragment extends Fragment {
    static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";
    static final String ARGUMENT_PAGE_FAV = "arg_page_fav";
    static final String ARGUMENT_PAGE_ID = "arg_page_id";
    static final String ARGUMENT_PAGE_TXT = "arg_page_txt";
    static final String ARGUMENT_PAGE_AUTHOR = "arg_page_author";

    int pageNumber;
    Integer fav, _id;
    String txt, author;

    /**
     * Values go in the arguments Bundle rather than constructor fields, because the framework
     * restores arguments when it recreates the fragment.
     */
    static PageFragment newInstance(int page, ListItemData PageData) {
        PageFragment pageFragment = new PageFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_PAGE_NUMBER, page);	
        arguments.putInt(ARGUMENT_PAGE_FAV, PageData.fav);
        arguments.putInt(ARGUMENT_PAGE_ID, PageData._id);
        arguments.putString(ARGUMENT_PAGE_TXT, PageData.txt);
        arguments.putString(ARGUMENT_PAGE_AUTHOR, PageData.author);
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);
        fav = getArguments().getInt(ARGUMENT_PAGE_FAV);
        _id = getArguments().getInt(ARGUMENT_PAGE_ID);
        txt = getArguments().getString(ARGUMENT_PAGE_TXT);
        author = getArguments().getString(ARGUMENT_PAGE_AUTHOR);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.book_page, null);
    	// Odd numbers leave a remainder of 1, so page 3 gets the odd-page colour and page 4 gets
    	// white.
    	if(pageNumber % 2 > 0) { 
    		view.setBackgroundColor(getResources().getColor(R.color.odd_page_color));
    	} else {
    		view.setBackgroundColor(getResources().getColor(R.color.white_color));
    	}
        TextView tvMainText = (TextView)view.findViewById(R.id.mainText);
        tvMainText.setText(txt);
        // author must not be null, since equals is called on it; an empty string leaves the author
        // view as the layout defines it.
        if(!author.equals("")) {
        	TextView tvTextAuthor = (TextView)view.findViewById(R.id.TextAuthor);
        	tvTextAuthor.setVisibility(View.VISIBLE);
        	tvTextAuthor.setText(author);
        }               
        
        final CustomScrollView myScrollView = (CustomScrollView) view.findViewById(R.id.myScroll);

        ViewTreeObserver vto = myScrollView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
                @Override 
                public void onGlobalLayout() {
                    // The listener runs after every global layout, so the decision is
                    // re-evaluated. For example, an 800-pixel view holding 1000 pixels of text
                    // gives -200 and scrolls, while equal heights keep scrolling off.
                    int viewHeight = myScrollView.getMeasuredHeight();
                    int contentHeight = myScrollView.getChildAt(0).getHeight();
                    if (viewHeight - contentHeight < 0) {
                        myScrollView.setEnableScrolling(true);
                    }
                    else {
                        myScrollView.setEnableScrolling(false);
                    }
                }
            });
        return view;
    }
}
