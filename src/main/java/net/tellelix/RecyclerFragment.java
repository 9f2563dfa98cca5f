/*
 * A fragment showing one radio list in a RecyclerView with a fast scroller and a section-letter
 * indicator. mParam1 equal to "FAV" selects the favorites and any other value the selected
 * category's play list, both taken from the shared RadioProvider. Row clicks and favorite toggles
 * are forwarded to the host activity through OnFragmentInteractionListener; toggles are also
 * written to Session and, on the favorites screen, applied to the provider's list and redrawn.
 * RecyclerViewRenderer builds tags and a new MyAdapter on each render.
 */
package net.tellelix;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.List;

import net.tellelix.residemenu.custom.ViewHolder;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link RecyclerFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class RecyclerFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    RecyclerViewRenderer renderer;
    /**
     * Called by the row holders when a favorite toggle changes.
     */
    ViewHolder.FavListener checkedChangeListener = new ViewHolder.FavListener() {
        @Override
        public void onChanged(Object object, boolean isChecked) {
            RadioProvider.TagObject tagObject = (RadioProvider.TagObject) object;
            // Header rows carry text but no radio, so they are ignored.
            if (tagObject != null && tagObject.radio == null) {
                return;
            }
            // The flag is set on the provider's radio object itself, so every list holding it sees
            // the change.
            tagObject.radio.isFavorite = isChecked;
            if (isChecked && getActivity() != null) {
                Session.addFavorite(getActivity(), tagObject.radio);
            } else {
                Session.removeFavorite(getActivity(), tagObject.radio);
            }

            // The provider's favorites list is changed before renderList below rebuilds rows from
            // it.
            updateList(tagObject);
            // On the favorites screen the rows are rebuilt and the host is told a radio changed;
            // on other screens the host gets a new FAVORITES tag wrapping the same radio.
            if ("FAV".equals(mParam1)) {
                renderer.renderList();
                if (mListener != null) {
                    mListener.onFragmentInteraction(Uri.parse("action://radioPropertyChanged"), tagObject);
                }

            } else {
                if (mListener != null) {
                    RadioProvider.TagObject favoriteTag = new RadioProvider.TagObject(tagObject.radio, 0, RadioProvider.TagObject.FAVORITES);
                    mListener.onFragmentInteraction(Uri.parse("action://favListChanged"), favoriteTag);
                }
            }


        }
    };

    View.OnClickListener viewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // Expects the clicked view's tag to be a TagObject, as set in onBindViewHolder.
                mListener.onFragmentInteraction(Uri.parse("action://playRadio"), (RadioProvider.TagObject) v.getTag());
            }
        }
    };

    public RecyclerFragment() {
        // Required empty public constructor
    }


    /**
     * param1 chooses the list: "FAV" for favorites, any other value for the play list; param2 is
     * only stored.
     */
    public static RecyclerFragment newInstance(String param1, String param2) {
        RecyclerFragment fragment = new RecyclerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here, before onCreateView, where mParam1 becomes the renderer type.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.recycler_fragment, container, false);
        initRecylerView(v);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement the listener, otherwise attaching throws.
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; both row callbacks check it for null before sending anything.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri, RadioProvider.TagObject tagObject);
    }


    public void initRecylerView(View v) {
        RecyclerView mRecyclerView = v.findViewById(R.id.my_recycler_view);


        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        RadioFastScroller fastScroller = v.findViewById(R.id.fast_scroller);
        // The scroller must get the list before any touch, since its position lookup reads the
        // adapter through it.
        fastScroller.setRecyclerView(mRecyclerView);
        mRecyclerView.addOnScrollListener(fastScroller.getOnScrollListener());

        final ColorGroupSectionTitleIndicator sectionTitleIndicator = v.findViewById(R.id.fast_scroller_section_title_indicator);
        fastScroller.setSectionIndicator(sectionTitleIndicator);
        // Shows the section letter while the list moves and fades it out once scrolling stops.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    sectionTitleIndicator.animateAlpha(1f);
                } else {
                    sectionTitleIndicator.animateAlpha(0f);
                }
            }
        });

        // use a linear layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(v.getContext());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        renderer = new RecyclerViewRenderer(mRecyclerView, v.getContext());
        // Type and both listeners must be set before renderList, because the adapter and its
        // holders copy them when created.
        renderer.type = mParam1;
        renderer.listener = checkedChangeListener;
        renderer.clickListener = viewClickListener;
        renderer.renderList();
    }

    public void updateList(RadioProvider.TagObject tagObject) {
        // Only the favorites screen edits the provider's favorites list; other screens just report
        // the toggle.
        if ("FAV".equals(mParam1)) {
            if (tagObject.radio.isFavorite) {
                renderer.addFavorite(tagObject.radio);

            } else {
                renderer.removeFavorite(tagObject.radio);
            }
        }


    }


    /**
     * Turns provider data into TagObjects and installs a fresh adapter on each render; the tags
     * are rebuilt every time, not updated.
     */
    public static class RecyclerViewRenderer {
        public String type = "";
        RecyclerView recyclerView;
        public Context context;
        List<RadioProvider.TagObject> list;
        ViewHolder.FavListener listener;
        View.OnClickListener clickListener;
        public RadioProvider radioProvider;


        public RecyclerViewRenderer(RecyclerView recyclerView, Context context) {
            this.context = context;
            radioProvider = RadioProvider.getInstace(context);
            this.recyclerView = recyclerView;
        }

        public void setListener(ViewHolder.FavListener listener) {
            this.listener = listener;
        }

        public void addFavorite(Radio radio) {
            // Edits the provider's shared favorites list in place; that list is null until a radio
            // has been loaded and categorized.
            radioProvider.getFavRadioList().add(radio);
        }

        public void removeFavorite(Radio radio) {

            radioProvider.getFavRadioList().remove(radio);

        }

        public void updateList() {
            // A new list each time; every tag gets index 0 and a type of FAVORITES or PLAYLIST
            // according to the screen.
            list = new ArrayList<>();
            if ("FAV".equals(type) && radioProvider.getFavRadioList() != null) {
                for (Radio radio : radioProvider.getFavRadioList()) {
                    RadioProvider.TagObject obj = new RadioProvider.TagObject(radio, 0, RadioProvider.TagObject.FAVORITES);
                    list.add(obj);
                }
            } else if (radioProvider.getPlayList() != null) {
                for (Radio radio : radioProvider.getPlayList()) {
                    RadioProvider.TagObject obj = new RadioProvider.TagObject(radio, 0, RadioProvider.TagObject.PLAYLIST);
                    list.add(obj);
                }
            }


        }

        public void renderList() {
            updateList();
            // The adapter copies the tag list, so later changes need another renderList.
            MyAdapter adapter = new MyAdapter(context, list);
            adapter.listener = listener;
            adapter.clickListener = clickListener;
            // Stable ids come from getItemId: the radio id, or the text hash for header rows.
            adapter.setHasStableIds(true);
            // Shares the provider's section list itself rather than a copy, so letters added by
            // later loads reach the indexer.
            adapter.sections = radioProvider.sections;
            recyclerView.setAdapter(adapter);
        }

    }


    /**
     * Binds rows from TagObjects, and as a SectionIndexer maps a position to the first letter of
     * that row's radio name.
     */
    public static class MyAdapter extends RecyclerView.Adapter<ViewHolder> implements SectionIndexer {

        Context context;

        public List<String> sections;

        char firstLetter = 'p';
        int lastPosition = -1;
        private List<RadioProvider.TagObject> objectList = new ArrayList<>();
        ViewHolder.FavListener listener;
        View.OnClickListener clickListener;

        @Override
        public Object[] getSections() {
            // Labels come out in the provider's first-seen letter order.
            return sections.toArray();
        }

        @Override
        public int getPositionForSection(int i) {
            return 0;
        }

        @Override
        public int getSectionForPosition(int i) {

            // Out-of-range positions are clamped: with 200 rows, a request for 200 (fraction 1.0)
            // reads row 199.
            if (i >= objectList.size()) {
                i = objectList.size() - 1;
            } else if (i < 0) {
                i = 0;
            }

            RadioProvider.TagObject tag = objectList.get(i);
            // Header rows map to section 0; indexOf gives -1 for a letter that is not in the list.
            return tag.radio != null ? sections.indexOf("" + tag
                    .radio.getName().charAt(0)) : 0;
        }

        public MyAdapter(Context context, List list) {
            // Copies the given tags, so later changes to the caller's list do not alter the rows.
            this.objectList.addAll(list);
            this.context = context;

        }

        // Create new views (invoked by the layout manager)
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.custom_menu, parent, false);

            // Each holder takes both listeners when created, so they must be set on the adapter
            // before the first layout.
            ViewHolder vh = new ViewHolder(v);
            vh.setmFavListener(listener);
            vh.setOnClickListener(clickListener);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            RadioProvider.TagObject object = objectList.get(position);
            Radio radio = object.radio;
            // broadcasting stays false while the text, tags and toggle state are set below, and
            // becomes true only after.
            holder.broadcasting = false;
            if (radio == null) {
                // Header rows get a temporary Radio holding only the header text and an unchecked
                // favorite flag.
                radio = new Radio();
                radio.isFavorite = false;
                radio.setName(object.text);
            }
            holder.mTextView.setText(radio.getName());
            holder.mTextView.setTag(object);
            // Layouts without the toggle skip binding the favorite state.
            if (holder.toggleButton != null) {
                holder.toggleButton.setChecked(radio.isFavorite);
                holder.toggleButton.setTag(object);
            }
            holder.broadcasting = true;


        }

        @Override
        public int getItemCount() {
            return objectList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The view type is the tag type: PLAYLIST, FAVORITES or HEADER_TITLE.
            return objectList.get(position).type;
        }

        @Override
        public long getItemId(int position) {
            RadioProvider.TagObject object = objectList.get(position);
            // Example: radio id 42 gives id 42; a header "A" gives "A".hashCode().
            return object.radio != null ? object.radio.getId() : object.text.hashCode();
        }

        private void setAnimation(View viewToAnimate, int position) {
            // A row animates only when its position is beyond the highest one animated so far, so
            // scrolling back up does not replay it.
            if (position > lastPosition) {
                Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
                viewToAnimate.startAnimation(animation);
                lastPosition = position;
            }
        }
    }

}
