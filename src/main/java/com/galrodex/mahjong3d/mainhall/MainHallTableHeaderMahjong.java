/*
 * Header above the main hall table list whose four column titles choose how tables are sorted.
 * Each title carries its comparator as its view tag. A click flips the shared reverse flag, stores
 * that comparator or a ReverseComparator around it, and notifies each registered listener, which
 * reads the result through getComparator. Each comparator also reads the reverse flag to decide
 * where phantom tables go.
 */
package com.galrodex.mahjong3d.mainhall;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.syvavex.base.Mode;
import com.syvavex.base.mainhall.MainHallTableHeader;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.utils.OnComparatorChangedListener;
import com.galrodex.mahjong3d.R;
import com.sebbia.utils.ReverseComparator;

import java.util.Comparator;
import java.util.LinkedList;

/** Class, that related to fix header, that shows above table list in main hall*/
public class MainHallTableHeaderMahjong extends MainHallTableHeader {
    
    /** table_id header */
    private TextView tableIdHeader;
    /** players header */
    private TextView playersHeader;
    
    /** match header */
    private TextView matchHeader;
    
    /** tickets header */
    private TextView ticketsHeader;
    
    /** comparator that we must use to sort. */
    private Comparator<BaseTable> comparator = null;

    /** defines sort order. */
    private boolean reverse = true;

    /** listener fires when a header is clicked */
    private final OnClickListener headerListener = new OnClickListener() {

        // The flag is shared by all titles, so any click flips direction: clicking tickets then
        // match gives a wrapped match comparator. Listeners run after comparator is set, so they
        // read the new value.
        @Override
        public void onClick(View v) {
            reverse = !reverse;
            if (!reverse) {
                comparator = (Comparator<BaseTable>)v.getTag();
            }
            else {
                comparator = new ReverseComparator<BaseTable>((Comparator<BaseTable>)v.getTag());
            }
            
            for (final OnComparatorChangedListener listener : listeners) {
                listener.onComparatorChanged();
            }
        }
    };
    
    
    
    /** comparator fires when "table id" header is clicked */
    private Comparator<BaseTable> tableIdComparator = new Comparator<BaseTable>() {
        
        // With reverse false, phantom tables compare as greater and sort last. With it true the
        // result is mirrored, which is when headerListener wraps the comparator in
        // ReverseComparator. Other tables are ordered by table number parsed as an integer, so 9
        // comes before 10; a number that does not parse throws NumberFormatException.
        @Override
        public int compare(BaseTable bt1, BaseTable bt2) {
            if (reverse) {
                if (bt1.isPhantomTable() && !bt2.isPhantomTable()) {
                    return -1;
                }
                if (!bt1.isPhantomTable() && bt2.isPhantomTable()) {
                    return 1;
                }
            }
            else {
                if (bt1.isPhantomTable() && !bt2.isPhantomTable()) {
                    return 1;
                }
                if (!bt1.isPhantomTable() && bt2.isPhantomTable()) {
                    return -1;
                }
            }
            return Integer.parseInt(bt1.getTableNumber()) - Integer.parseInt(bt2.getTableNumber());
        }
    };
    
    /** comparator fires when "Players" header is clicked */
    private Comparator<BaseTable> playersComparator = new Comparator<BaseTable>() {
        
        // Apart from the phantom rule shared with the other comparators, every pair compares
        // equal, so the seated players play no part in the order.
        @Override
        public int compare(BaseTable bt1, BaseTable bt2) {
            if (reverse) {
                if (bt1.isPhantomTable() && !bt2.isPhantomTable()) {
                    return -1;
                }
                if (!bt1.isPhantomTable() && bt2.isPhantomTable()) {
                    return 1;
                }
            }
            else {
                if (bt1.isPhantomTable() && !bt2.isPhantomTable()) {
                    return 1;
                }
                if (!bt1.isPhantomTable() && bt2.isPhantomTable()) {
                    return -1;
                }
            }
            return 0;
        }
    };
    
    /** comparator fires when "match" header is clicked */
    private Comparator<BaseTable> matchComparator = new Comparator<BaseTable>() {
        // After the phantom rule, match texts are compared with String.compareTo, which goes by
        // character code, so uppercase letters sort before lowercase.
        @Override
        public int compare(BaseTable bt1, BaseTable bt2) {
            if (reverse) {
                if (bt1.isPhantomTable() && !bt2.isPhantomTable()) {
                    return -1;
                }
                if (!bt1.isPhantomTable() && bt2.isPhantomTable()) {
                    return 1;
                }
            }
            else {
                if (bt1.isPhantomTable() && !bt2.isPhantomTable()) {
                    return 1;
                }
                if (!bt1.isPhantomTable() && bt2.isPhantomTable()) {
                    return -1;
                }
            }

            return bt1.getMatchString().compareTo(bt2.getMatchString());
        }
    };
    
    /** comparator fires when "tickets" header is clicked */
    private Comparator<BaseTable> ticketsComparator = new Comparator<BaseTable>() {
        
        // Unwrapped order after the phantom rule: paid tables by cost from highest to lowest, then
        // free tables by tid ascending. Costs 100, 50, 0 with tid 7 and 0 with tid 3 sort as 100,
        // 50, tid 3, tid 7.
        @Override
        public int compare(BaseTable bt1, BaseTable bt2) {
            if (reverse) {
                if (bt1.isPhantomTable() && !bt2.isPhantomTable()) {
                    return -1;
                }
                if (!bt1.isPhantomTable() && bt2.isPhantomTable()) {
                    return 1;
                }
            }
            else {
                if (bt1.isPhantomTable() && !bt2.isPhantomTable()) {
                    return 1;
                }
                if (!bt1.isPhantomTable() && bt2.isPhantomTable()) {
                    return -1;
                }
            }

            // free tables go after paid ones
            if (bt1.getOpt().cost == 0 && bt2.getOpt().cost != 0) {
                return 1;
            }
            if (bt1.getOpt().cost != 0 && bt2.getOpt().cost == 0) {
                return -1;
            }

            if (bt1.getOpt().cost == 0 && bt2.getOpt().cost == 0) {
                return (new Integer(bt1.getTid())).compareTo(bt2.getTid());
            }

            return (new Integer(bt2.getOpt().cost)).compareTo(bt1.getOpt().cost);
        }
    };

    /** list of listeners that are interested when comparator was changed */
    private LinkedList<OnComparatorChangedListener> listeners = new LinkedList<OnComparatorChangedListener>();

    public MainHallTableHeaderMahjong(Context context) {
        super(context, null);
    }

    /**
     * Starts with reverse true and the tickets comparator wrapped, so the first click on any title
     * sets reverse false and uses that title's comparator unwrapped.
     */
    public MainHallTableHeaderMahjong(Context context, AttributeSet attrs) {
        super(context, attrs);
        comparator = reverse ? new ReverseComparator<BaseTable>(ticketsComparator) : ticketsComparator;
    }

    @Override
    protected void onFinishInflate() {
        // Each title gets the shared click listener and its own comparator as tag, which
        // headerListener casts back on click.
        tableIdHeader = (TextView)findViewById(R.id.table_id_header);
        playersHeader = (TextView)findViewById(R.id.players_name_header);
        matchHeader = (TextView)findViewById(R.id.row_match_header);
        ticketsHeader = (TextView)findViewById(R.id.row_tickets_header);

        tableIdHeader.setOnClickListener(headerListener);
        tableIdHeader.setTag(tableIdComparator);
        playersHeader.setOnClickListener(headerListener);
        playersHeader.setTag(playersComparator);
        matchHeader.setOnClickListener(headerListener);
        matchHeader.setTag(matchComparator);
        ticketsHeader.setOnClickListener(headerListener);
        ticketsHeader.setTag(ticketsComparator);
    }

    @Override
    public Comparator<BaseTable> getComparator() {
        return comparator;
    }
    
    /**
     * Listeners are kept in a LinkedList: adding the same one twice notifies it twice per click,
     * and remove drops one occurrence.
     */
    @Override
    public void addOnComparatorChangedListener(OnComparatorChangedListener listener) {
        listeners.add(listener);
    }
    
    @Override
    public void removeOnComparatorChangedListener(OnComparatorChangedListener listener) {
        listeners.remove(listener);
    }
    
    /**
     * Uses the same mode check as the row's tickets label, so the header and the rows show or hide
     * the tickets column together.
     */
    @Override
    public void refresh() {
        if (Mode.getCurrentMode() == Mode.ONLY_FREE) {
            ticketsHeader.setVisibility(View.GONE);
        }
        else {
            ticketsHeader.setVisibility(View.VISIBLE);
        }
    }
}
