/*
 * Shows one main hall table as a row: table number, match text, tickets, up to four seat views and
 * a join button. onFinishInflate binds the child views and hides every seat, so it must run before
 * setRowItem. setRowItem fills the labels, sizes the seats from the window width and the table's
 * seat count, then fills each seat in white, black, blue, red order. On a table that is not
 * invite-only, the first empty seat is replaced by the play button, moved into that seat's slot in
 * the players container. refresh shows or hides the tickets label by the current mode.
 */
package com.galrodex.mahjong3d.mainhall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavex.base.Mode;
import com.syvavex.base.chat.ChatPlayerInfoActivity;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TCPClientHolder;
import com.galrodex.mahjong3d.R;
import com.galrodex.mahjong3d.model.MahjongTableOptions;
import com.sebbia.utils.DIPConvertor;
import com.sebbia.utils.UserHelper;

import java.util.ArrayList;
import java.util.List;

import me.grantland.widget.AutofitTextView;

public class MainHallRowMahjong extends LinearLayout {

    private TextView tableIdLabel;
    private AutofitTextView matchLabel;
    private TextView ticketsLabel;

    private LinearLayout playersContainer;
    private RelativeLayout firstPlayerView;
    private TextView firstPlayerTextView;
    private ImageView firstPlayerRatingImageView;
    private RelativeLayout secondPlayerView;
    private TextView secondPlayerTextView;
    private ImageView secondPlayerRatingImageView;
    private RelativeLayout thirdPlayerView;
    private TextView thirdPlayerTextView;
    private ImageView thirdPlayerRatingImageView;
    private RelativeLayout fourthPlayerView;
    private TextView fourthPlayerTextView;
    private ImageView fourthPlayerRatingImageView;
    private RelativeLayout playButtonView;
    /**
     * Seat count the seat widths were last computed for. The -1 start value forces sizing on the
     * first bind once the window is laid out; later binds with the same count skip the work.
     */
    int currentTypePlayerSize = -1;
    /**
     * The match label's starting width in pixels; setRowItem compares against it so the leftover
     * pixels are applied only once.
     */
    final int defaultMatchViewSize = DIPConvertor.dptopx(80);

    private BaseTable item = null;

    public MainHallRowMahjong(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseTable getRowItem() {
        return item;
    }

    /**
     * A null item is stored but leaves the views showing whatever they held before. The cast of
     * getContext to Activity requires the row to be inflated with an Activity context.
     */
    public void setRowItem(BaseTable item) {
        this.item = item;

        if (this.item == null) {
            return;
        }

        tableIdLabel.setText(this.item.getTableNumber());
        matchLabel.setText(this.item.getMatchString());
        ticketsLabel.setText(this.item.getTicketString());

        // Always four entries, null for an empty seat, indexed by seat number minus one.
        List<Player> players = new ArrayList<Player>();
        players.add(this.item.getWhitePlayer());
        players.add(this.item.getBlackPlayer());
        players.add(this.item.getBluePlayer());
        players.add(this.item.getRedPlayer());

        // Rows are recycled, so every seat and the play button are hidden first; seats beyond the
        // table's seat count stay hidden.
        hideAllViewsInPlayersContainer();

        // Before the window is laid out its width is 0, so the available space is negative and
        // sizing is skipped. currentTypePlayerSize stays unchanged, so a later bind tries again.
        final float screenWidthPx = ((Activity) getContext()).getWindow().getDecorView().getWidth();
        final float unusedSpaceWidthPx = DIPConvertor.dptopx(215);
        final float availableScreenSpace = screenWidthPx - unusedSpaceWidthPx;

        if (availableScreenSpace > 0 && currentTypePlayerSize != ((MahjongTableOptions) this.item.getOpt()).getPlayersNumber()) {

            PlayersContainerResults playersContainerResults = calculatePlayerContainerWidth(availableScreenSpace, ((MahjongTableOptions) this.item.getOpt()).getPlayersNumber());

            currentTypePlayerSize = ((MahjongTableOptions) this.item.getOpt()).getPlayersNumber();

            // The per-seat remainder is multiplied by the seat count: 1004 px and four seats give
            // 252 px per seat with -1 left each, so -4 in total.
            int itemWidthPx = playersContainerResults.getItemWidthPx();
            //adjust players view width
            float remainingPixels = playersContainerResults.getNotDistributedRemainedPixels() * ((MahjongTableOptions) this.item.getOpt()).getPlayersNumber();
            // adjust match label view size if needed
            if (matchLabel.getWidth() == defaultMatchViewSize) {
                // Applied only while the label is at its default width, so recomputing for another
                // seat count does not add up on the label or on the players container.
                LayoutParams matchLayoutParams = (LayoutParams) matchLabel.getLayoutParams();
                // LayoutParams width is an int, so the float is narrowed on assignment. With -4
                // the match label shrinks by 4 px and the players container grows by 4 px, leaving
                // the row's total width unchanged.
                matchLayoutParams.width += remainingPixels;
                matchLabel.setLayoutParams(matchLayoutParams);

                //hack for align players frame
                LayoutParams lp = ((LayoutParams) playersContainer.getLayoutParams());
                lp.width -= remainingPixels;
                playersContainer.setLayoutParams(lp);
            }

            // One LayoutParams with the computed width and full height is given to all four seats
            // and the play button, so every slot has the same width.
            LayoutParams playerViewLayoutParams = new LayoutParams(itemWidthPx, LayoutParams.MATCH_PARENT);
            firstPlayerView.setLayoutParams(playerViewLayoutParams);
            secondPlayerView.setLayoutParams(playerViewLayoutParams);
            thirdPlayerView.setLayoutParams(playerViewLayoutParams);
            fourthPlayerView.setLayoutParams(playerViewLayoutParams);
            playButtonView.setLayoutParams(playerViewLayoutParams);
        }

        // fill players
        boolean playButtonFlag = false;
        for (int i = 1; i <= ((MahjongTableOptions) this.item.getOpt()).getPlayersNumber(); i++) {
            Player currentPlayer = null;

            if (i <= players.size()) {
                currentPlayer = players.get(i - 1);
            }

            // The negation with == true reduces to "not invite-only". playButtonFlag limits the
            // button to the first empty seat; later empty seats go to fillPlayerView with null and
            // show blank.
            if (currentPlayer == null && !playButtonFlag && !this.item.getOpt().inviteOnly == true) {
                showPlayButton(playButtonView);
                playButtonView.setVisibility(View.VISIBLE);
                // Removing the button first lets it be reinserted at index i - 1 of the
                // container's children, whatever index an earlier bind left it at. It then takes
                // the place of the seat it replaces.
                playersContainer.removeView(playButtonView);
                playersContainer.addView(playButtonView, i - 1);
                playButtonFlag = true;

                // hide the player view replaced by the play button
                switch (i) {
                    case 1:
                        firstPlayerView.setVisibility(View.GONE);
                        break;
                    case 2:
                        secondPlayerView.setVisibility(View.GONE);
                        break;
                    case 3:
                        thirdPlayerView.setVisibility(View.GONE);
                        break;
                    case 4:
                        fourthPlayerView.setVisibility(View.GONE);
                        break;
                }

            } else {
                switch (i) {
                    case 1:
                        fillPlayerView(firstPlayerView, currentPlayer);
                        firstPlayerView.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        fillPlayerView(secondPlayerView, currentPlayer);
                        secondPlayerView.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        fillPlayerView(thirdPlayerView, currentPlayer);
                        thirdPlayerView.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        fillPlayerView(fourthPlayerView, currentPlayer);
                        fourthPlayerView.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }

    }

    /**
     * Runs at the start of each bind so no view from the previous table stays visible.
     */
    private void hideAllViewsInPlayersContainer() {
        firstPlayerView.setVisibility(View.GONE);
        secondPlayerView.setVisibility(View.GONE);
        thirdPlayerView.setVisibility(View.GONE);
        fourthPlayerView.setVisibility(View.GONE);
        playButtonView.setVisibility(View.GONE);
    }

    /**
     * Splits the space evenly and returns a whole-pixel seat width plus the per-seat difference
     * between the exact width and the width used. 1001 px for four seats gives 250.25, rounded to
     * 250 with 0.25 left. 1002 px gives 250.5, rounded to 251 with -0.5. A whole odd width is
     * raised to even with -1 left: 1004 px gives 251, so 252.
     */
    private PlayersContainerResults calculatePlayerContainerWidth(float availableScreenSpace, int playersNumber) {
        float itemWidthPx = availableScreenSpace / playersNumber;
        float notDistributedRemainedPixels = 0f;

        int actualItemWidthPx;

        // A remainder of 0 modulo 1 means the division came out whole.
        if (itemWidthPx % 1 == 0) {
            //item width is integer
            actualItemWidthPx = (int) itemWidthPx;
            if (actualItemWidthPx % 2 != 0) {
                actualItemWidthPx++;
                notDistributedRemainedPixels = -1f;
            }
        } else {
            actualItemWidthPx = Math.round(itemWidthPx);
            notDistributedRemainedPixels += itemWidthPx - actualItemWidthPx;
        }
        return new PlayersContainerResults(actualItemWidthPx, notDistributedRemainedPixels);
    }

    /**
     * A new click listener is set on each bind; it reads the item field when clicked, so it joins
     * the table the row shows at that moment. The join is sent only when the connection's data
     * provider already has a current player.
     */
    private void showPlayButton(RelativeLayout playButtonLayout) {

        TextView ladderSuffix = (TextView) playButtonLayout.findViewById(R.id.play_button_ladder_suffix);

        Button playButton = (Button) playButtonLayout.findViewById(R.id.play_button);
        playButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                TCPClient tcpClient = TCPClientHolder.getTCPClient(item.getTcpConnection());
                if (tcpClient.getDataProvider().getCurrentPlayer() != null) {
                    Log.d(getClass().getSimpleName(), "call joinTable from MainHallActivity, second item click");
                    tcpClient.getDataProvider().joinTable(getContext(), item.getTid(), TCPClient.JoinMode.PLAY, false);
                }
            }
        });
        // A focusable button inside a list row keeps the row itself from receiving item clicks, so
        // the button does not take focus.
        playButton.setFocusable(false);

        if (item.isLadderGame()) {
            ladderSuffix.setVisibility(View.VISIBLE);
        } else {
            ladderSuffix.setVisibility(View.GONE);
        }
    }

    /**
     * playerView must be one of the four seat layouts; the match picks that seat's name and rating
     * views. A player gets the name, a click that opens the player info screen with the pid, blue
     * text if a money player or black otherwise, a rating image and a small avatar. An empty seat
     * shows a dash on invite-only tables, blank otherwise, with avatar and rating cleared.
     */
    private void fillPlayerView(final RelativeLayout playerView, final Player currentPlayer) {
        TextView playerTextView = null;
        ImageView ratingImageView = null;

        if (playerView == firstPlayerView) {
            playerTextView = firstPlayerTextView;
            ratingImageView = firstPlayerRatingImageView;
        } else if (playerView == secondPlayerView) {
            playerTextView = secondPlayerTextView;
            ratingImageView = secondPlayerRatingImageView;
        } else if (playerView == thirdPlayerView) {
            playerTextView = thirdPlayerTextView;
            ratingImageView = thirdPlayerRatingImageView;
        } else if (playerView == fourthPlayerView) {
            playerTextView = fourthPlayerTextView;
            ratingImageView = fourthPlayerRatingImageView;
        }

        if (currentPlayer != null) {
            playerTextView.setText(currentPlayer.getMoneyUsername());

            playerTextView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), ChatPlayerInfoActivity.class);
                    intent.putExtra("PLAYER_EXTRA", currentPlayer.getPid());
                    getContext().startActivity(intent);
                }
            });

            if (currentPlayer.isMoneyPlayer()) {
                playerTextView.setTextColor(Color.BLUE);
            } else {
                playerTextView.setTextColor(Color.BLACK);
            }

            ratingImageView.setImageDrawable(UserHelper.getRatingDrawableByRatingPoint(getContext(), currentPlayer.getRating()));

            final Bitmap bitmapAvatar = currentPlayer.getAvatar(Player.AvatarSize.SMALL);
            // A missing avatar clears the drawable, since a recycled view may still hold the
            // previous player's avatar.
            if (bitmapAvatar == null) {
                playerTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            } else {
                playerTextView.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bitmapAvatar), null, null, null);
            }
        } else {
            if (currentPlayer == null && item.getOpt().inviteOnly) {
                playerTextView.setText("-");
                playerTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                ratingImageView.setImageDrawable(null);
            } else if (currentPlayer == null) {
                playerTextView.setText("");
                playerTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                ratingImageView.setImageDrawable(null);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Seats share child ids, so each seat's name and rating views are looked up inside that
        // seat's own layout rather than the whole row.
        tableIdLabel = (TextView) findViewById(R.id.table_id);
        matchLabel = (AutofitTextView) findViewById(R.id.row_match);
        ticketsLabel = (TextView) findViewById(R.id.row_tickets);

        playersContainer = (LinearLayout) findViewById(R.id.players_container);

        firstPlayerView = (RelativeLayout) findViewById(R.id.first_player);
        firstPlayerTextView = (TextView) firstPlayerView.findViewById(R.id.player_name);
        firstPlayerRatingImageView = (ImageView) firstPlayerView.findViewById(R.id.player_rating_color);
        firstPlayerView.setVisibility(View.GONE);

        secondPlayerView = (RelativeLayout) findViewById(R.id.second_player);
        secondPlayerTextView = (TextView) secondPlayerView.findViewById(R.id.player_name);
        secondPlayerRatingImageView = (ImageView) secondPlayerView.findViewById(R.id.player_rating_color);
        secondPlayerView.setVisibility(View.GONE);

        thirdPlayerView = (RelativeLayout) findViewById(R.id.third_player);
        thirdPlayerTextView = (TextView) thirdPlayerView.findViewById(R.id.player_name);
        thirdPlayerRatingImageView = (ImageView) thirdPlayerView.findViewById(R.id.player_rating_color);
        thirdPlayerView.setVisibility(View.GONE);

        fourthPlayerView = (RelativeLayout) findViewById(R.id.fourth_player);
        fourthPlayerTextView = (TextView) fourthPlayerView.findViewById(R.id.player_name);
        fourthPlayerRatingImageView = (ImageView) fourthPlayerView.findViewById(R.id.player_rating_color);
        fourthPlayerView.setVisibility(View.GONE);

        playButtonView = (RelativeLayout) findViewById(R.id.play_button_layout);
        playButtonView.setVisibility(View.GONE);
    }

    /**
     * Hides the tickets label in free-only mode, matching the header's tickets column.
     */
    public void refresh() {
        if (Mode.getCurrentMode() == Mode.ONLY_FREE) {
            ticketsLabel.setVisibility(View.GONE);
        } else {
            ticketsLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Class container for calculated results for players container layout
     */
    private class PlayersContainerResults {

        /**
         * Width for item view in pixels
         */
        private int itemWidthPx;
        /**
         * Remained pixels from calculation, that should be given to MatchLabelView
         */
        private float notDistributedRemainedPixels;

        public PlayersContainerResults(int itemWidthPx, float notDistributedRemainedPixels) {
            this.itemWidthPx = itemWidthPx;
            this.notDistributedRemainedPixels = notDistributedRemainedPixels;
        }

        public int getItemWidthPx() {
            return itemWidthPx;
        }

        public void setItemWidthPx(int itemWidthPx) {
            this.itemWidthPx = itemWidthPx;
        }

        public float getNotDistributedRemainedPixels() {
            return notDistributedRemainedPixels;
        }

        public void setNotDistributedRemainedPixels(float notDistributedRemainedPixels) {
            this.notDistributedRemainedPixels = notDistributedRemainedPixels;
        }

        @Override
        public String toString() {
            return "PlayersContainerResults{" +
                    "itemWidthPx=" + itemWidthPx +
                    ", notDistributedRemainedPixels=" + notDistributedRemainedPixels +
                    '}';
        }
    }

}
