/*
 * Keeps a list of LED display programs, mirrored in LedApplication.programs and the database, and
 * sends the checked ones to the device. Click, menu and result handlers store an action code in
 * pendingAction and then hand this activity to ActionDispatcher, and run() carries out the stored
 * action and reports back by posting message codes to handler. Sending first asks the device for
 * its info and waits until responseReceived or stopRequested is raised. It then turns each checked
 * program into display items and a packet, and hands the packets to a ProgramSendThread. The list,
 * the adapter, the flags and pendingAction are shared by these paths.
 */
package com.ixvitia.android.wifiled.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixvitia.android.wifiled.application.LedApplication;
import com.ixvitia.android.wifiled.a.ProgramAdapter;
import com.ixvitia.android.wifiled.b.ProgramBean;
import com.ixvitia.android.wifiled.c.Packet;
import com.ixvitia.android.wifiled.c.SendRequest;
import com.ixvitia.android.wifiled.c.a.ClockItemType;
import com.ixvitia.android.wifiled.c.a.ExtendedPacketItem;
import com.ixvitia.android.wifiled.c.a.ExtendedProgramPacket;
import com.ixvitia.android.wifiled.c.a.PictureItemType;
import com.ixvitia.android.wifiled.c.a.ProgramItem;
import com.ixvitia.android.wifiled.c.a.ProgramPacket;
import com.ixvitia.android.wifiled.c.a.ProgramPacketItem;
import com.ixvitia.android.wifiled.c.a.TextItemType;
import com.ixvitia.android.wifiled.c.a.TimeItemType;
import com.ixvitia.android.wifiled.d.EffectTable;
import com.ixvitia.android.wifiled.e.DbHelper;
import com.ixvitia.android.wifiled.f.ActionDispatcher;
import com.ixvitia.android.wifiled.f.CacheManager;
import com.ixvitia.android.wifiled.h.BitmapUtils;
import com.ixvitia.android.wifiled.h.ByteUtils;
import com.ixvitia.android.wifiled.h.CommandSender;
import com.ixvitia.android.wifiled.h.HexUtils;
import com.ixvitia.android.wifiled.h.Logger;
import com.ixvitia.android.xlgwifiled.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen for editing and sending the program list. Several fields are package-visible, so the
 * listener and handler classes built with this activity can reach them.
 */
public class ProgramEditActivity extends BaseActivity
{

    /**
     * Log tag built from the simple class name.
     */
    private final String TAG = ProgramEditActivity.class.getSimpleName();

    /**
     * 1 << 12 is 4096, the same value as REQUEST_CODE_ADD.
     */
    private final int REQUEST_ADD = 1 << 12;

    /**
     * 4096 | 1 is 4097, the same value as REQUEST_CODE_EDIT.
     */
    private final int REQUEST_EDIT = 1 << 12 | 1;

    private TextView backView;

    private Button addButton;

    /**
     * Disabled when a send starts and enabled again on every early exit from sendPrograms.
     */
    Button sendButton;

    private TextView titleView;

    private ListView listView;

    private LoadProgramsTask loadTask;

    private DbHelper dbHelper;

    /**
     * Program returned by the add or edit screen. Actions 11 and 13 in run() use it and then set
     * it to null.
     */
    private ProgramBean pendingBean;

    private LoadingDialog progressDialog;

    /**
     * Reset to 0 by sendPrograms and raised by one for each device-info request.
     */
    int requestCount;

    /**
     * List row that the single delete (action 10) removes. -1 means no row, and run() sets it back
     * to -1 after use.
     */
    int selectedPosition = -1;

    ProgramAdapter adapter;

    PopupWindow addPopup;

    Handler handler;

    /**
     * The wait loop in action 12 polls this; only when it is true does that action go on to build
     * and send packets.
     */
    boolean responseReceived;

    ProgramSendThread sendThread;

    /**
     * Ends the wait loop of action 12 and the delete-all loop of action 14. startSend and
     * onDestroy set it to stop an older send thread.
     */
    boolean stopRequested;

    /**
     * Raw device reply. Action 12 parses it into LedApplication.deviceInfo and then sets it to
     * null.
     */
    byte[] responseData;

    /**
     * Set to false each time a new send thread is started.
     */
    boolean sendCompleted;

    /**
     * Static action code read by run(): 10 deletes one program, 11 adds, 12 sends, 13 updates and
     * 14 deletes all. Being static, it is shared by every instance of this activity.
     */
    private static int pendingAction = -1;

    /**
     * Request code for both the text screen and the picture screen, so results from either take
     * the add path in onActivityResult.
     */
    private final int REQUEST_CODE_ADD = 1 << 12;

    /**
     * Request code for the edit screen; its result also carries the edited row in "position".
     */
    private final int REQUEST_CODE_EDIT = 1 << 12 | 1;

    private final int REQUEST_CODE_SELECT = 4099;

    /**
     * Message codes posted to handler; MSG_REFRESH follows each successful list change.
     */
    private final int MSG_REFRESH = 3;

    private final int MSG_ADD_FAILED = 4;

    private final int MSG_DELETE_FAILED = 5;

    private final int MSG_EXISTS = 6;

    private final int MSG_UPDATE_FAILED = 7;

    private final int MSG_DEVICE_INFO = 8;

    /**
     * Pause passed to HexUtils.sleep, giving an older send thread time to see stopRequested before
     * it is replaced.
     */
    private final int STOP_WAIT_TIME = 100;

    private final int RETRY_TIMES = 5;

    /**
     * Row an edited program replaces, taken from the edit result. -1 means none.
     */
    private int updatePosition = -1;

    private final int PROGRAM_HEADER_SIZE = 124;

    /**
     * Pixels kept free on each side for the frame when a large screen has the frame enabled.
     */
    private final int FRAME_WIDTH = 1;

    /**
     * 1 << 19 is 524288, the start offset of the first program in large-screen mode.
     */
    private final int EXTENDED_DATA_OFFSET = 1 << 19;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout must be set before initViews looks up its views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.propram_edit_layout);
        initViews();
        // Created after the views exist; every action in run() reports through this handler.
        handler = new MessageHandler(this);
    }

    @SuppressLint("NewApi")
    private void initViews()
    {
        // Wires the three buttons to onClick and the list to long-click, click and context-menu
        // handling.
        backView = (TextView) findViewById(R.id.backHome);
        sendButton = (Button) findViewById(R.id.programSended);
        addButton = (Button) findViewById(R.id.programAdded);
        titleView = (TextView) findViewById(R.id.programEditListTitle);
        backView.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        listView = (ListView) findViewById(R.id.mListView);
        listView.setDrawingCacheEnabled(true);
        // setOverScrollMode exists only from API 9, so the version check guards the call that the
        // SuppressLint annotation allows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listView.setOnItemLongClickListener(new ItemLongClickListener(this));
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        listView.setOnItemClickListener(new ItemClickListener(this));
        if (dbHelper == null)
        {
            dbHelper = new DbHelper(this);
        }
        // The programs are read from the database only while the shared list is null; after that
        // the cached list is shown directly.
        if (LedApplication.programs == null)
        {
            loadTask = new LoadProgramsTask(this, this, dbHelper);
            loadTask.execute(new String[]
            { "select * from program" });
        }
        else
            refreshList();
    }


    final void refreshList()
    {
        // A new adapter is built over the shared list on every refresh, so the list and its count
        // always come from LedApplication.programs.
        adapter = new ProgramAdapter(this, LedApplication.programs);
        adapter.notifyDataSetChanged();
        listView.setAdapter(adapter);
        listView.refreshDrawableState();
        // The title joins the list label, a space, the count phrase, the program count and the
        // unit, for example the label followed by "3" when three programs exist.
        titleView.setText(new StringBuilder(getString(R.string.program_list)).append(" ").append(getString(R.string.current_have)).append(LedApplication.programs.size())
                .append(getString(R.string.program_unit)).toString());
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent intent)
    {
        // Cancelled or failed results are ignored, so no action is dispatched.
        if (resultCode == RESULT_OK)
        {
            this.pendingBean = ((ProgramBean) intent.getSerializableExtra("tmpProgramBean"));
            switch (reqCode)
            {
            // Added programs are appended by action 11. An edit becomes action 13, which replaces
            // the program at the returned position.
            case REQUEST_CODE_ADD:
                pendingAction = 11;
                break;
            case REQUEST_CODE_EDIT:
                this.updatePosition = intent.getIntExtra("position", -1);
                pendingAction = 13;
                break;
            }
            // Any other request code keeps the current pendingAction when the dispatcher is
            // called.
            ActionDispatcher.getInstance().execute(this);
        }
    }

    @Override
    public void onClick(View view)
    {
        super.onClick(view);
        switch (view.getId())
        {
            case R.id.backHome:
                // Back starts MainCtrlUI through CommandSender.
                CommandSender.startActivity(this,MainCtrlUI.class);
                break;
            case R.id.programAdded:
                // Shows the choice between a text program and a picture program, anchored below
                // the add button.
                showAddPopup(addButton);
                break;
            case R.id.programSended:
                Log.d("","jiemufasong1");
                sendPrograms();
                break;
        }
    }

    private void showAddPopup(View parent)
    {
        View contentView = getLayoutInflater().inflate(R.layout.send_list, null);
        // The popup fills the parent and takes focus. The background drawable lets an outside
        // touch close it.
        addPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        addPopup.setAnimationStyle(R.style.FadeAnimation);
        addPopup.setBackgroundDrawable(new BitmapDrawable());
        addPopup.showAsDropDown(parent,0,0);
        TextView textType = (TextView) contentView.findViewById(R.id.programItemAddText);
        TextView picType = (TextView) contentView.findViewById(R.id.programItemAddPicture);
        // One listener serves both choices and is given this activity.
        AddPopupClickListener listener = new AddPopupClickListener(this);
        textType.setOnClickListener(listener);
        picType.setOnClickListener(listener);
    }

    final void addTextProgram()
    {
        // The text editor and the picture picker both return with REQUEST_CODE_ADD.
        CommandSender.startActivityForResult(this, AddProgramActivity.class, REQUEST_CODE_ADD);
    }

    final void addPictureProgram()
    {
        CommandSender.startActivityForResult(this, PicSelActivity.class, REQUEST_CODE_ADD);
    }


    private void startSend(SendRequest req)
    {
        // An older send thread is asked to stop, given STOP_WAIT_TIME to react and then dropped
        // before a new one starts.
        if (sendThread != null)
        {
            stopRequested = true;
            HexUtils.sleep(STOP_WAIT_TIME); //wait for old send thread is stop
            sendThread = null;
        }
        // stopRequested is cleared only after that wait, so the old thread has had the chance to
        // see it set.
        stopRequested = false;
        sendCompleted = false;
        // The new thread gets the data, length, header and checksum that the SendRequest produced.
        sendThread = new ProgramSendThread(this, req.getData(), req.getLength(), req.getHeader(), req.getChecksum());
        sendThread.start();
        Logger.log(this.TAG, "send prog start...");
    }

    private void showSendProgress(boolean isSend)
    {
        // A new indeterminate spinner is built for each call. isSend picks the send or delete
        // message, and the cancel listener is told which of the two it belongs to.
        progressDialog = new LoadingDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        if (isSend)
            progressDialog.setMessage(getString(R.string.send_prog_please_wait));
        else
            progressDialog.setMessage(getString(R.string.delete_pls_wait));
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new ProgressCancelListener(this, isSend));
        progressDialog.show();
    }

    final void dismissProgressDialog()
    {
        // Works when no dialog exists or it is already hidden, and always drops the reference.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        progressDialog = null;
    }

    /**
     * position indexes LedApplication.programs, so it must be in range before the database is
     * touched.
     */
    private boolean deleteProgramAt(int position, boolean notify)
    {
        ProgramBean bean = (ProgramBean) LedApplication.programs.get(position);

        // Without a database helper nothing is deleted and no message is posted, even when notify
        // is true.
        if (dbHelper == null)
            return false;

        // The row is matched by a where clause built from the bean. A count above zero means a row
        // was removed, and only then is the bean taken out of the shared list.
        if (dbHelper.deleteProgram(CommandSender.toWhereClause(bean)) > 0)
        {
            Logger.log(this.TAG, "delete success");
            LedApplication.programs.remove(bean);
            // notify is false when updateProgram or the delete-all loop call this, so they can
            // post a single message of their own.
            if (notify)
                handler.sendEmptyMessage(MSG_REFRESH);
            return true;
        }
        else
        {
            if (notify)
                handler.sendEmptyMessage(MSG_DELETE_FAILED);
            return false;
        }
    }

    private void sendPrograms()
    {
        // The button is disabled first and re-enabled on each early return. When the send is
        // dispatched it stays disabled here.
        sendButton.setEnabled(false);
        if (!canSend())
        {
            sendButton.setEnabled(true);
            return;
        }
        else
        {
            requestCount = 0;
            // With an empty program list the toast suggests adding one; with programs but none
            // checked it asks for a selection.
            if (adapter == null || adapter.getCheckedItems().size() < 1)
            {
                sendButton.setEnabled(true);
                if (LedApplication.programs.size() < 1)
                    showToast(this, R.string.not_program_and_quick_add);
                else
                    showToast(this, R.string.not_select_any_program);
                return;
            }
            else
            {
                // The spinner is shown before dispatch, and action 12 then asks for device info
                // and builds the packets.
                showSendProgress(true);

                pendingAction = 12;
                ActionDispatcher.getInstance().execute(this);
            }
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater menuInflater = getMenuInflater();
        // Each long press gets the same two-item delete menu.
        menuInflater.inflate(R.menu.context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Single delete relies on selectedPosition already holding the long-pressed row.
            case R.id.itemDelete:
                pendingAction = 10;
                break;
            case R.id.allItemDelete:
                // Only delete-all shows the cancelable spinner, and its cancel listener is built
                // with isSend false.
                showSendProgress(false);
                pendingAction = 14;
                break;
        }
        // Menu items other than the two deletes still dispatch with the current pendingAction.
        ActionDispatcher.getInstance().execute(this);

        // Returning true marks the menu selection as handled.
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Runs after super.onDestroy: it closes the dialog and the database helper and drops both
        // references.
        dismissProgressDialog();
        if (adapter != null)
            adapter = null;
        if (dbHelper != null)
        {
            dbHelper.close();
            dbHelper = null;
        }
        // A running send thread is both flagged through stopRequested and interrupted before the
        // reference is dropped.
        if (sendThread != null)
        {
            if (sendThread.isAlive())
            {
                stopRequested = true;
                sendThread.interrupt();
            }
            sendThread = null;
        }
    }


    /**
     * Linear scan using ProgramBean.equals. Adding rejects a bean that is already listed, and
     * editing treats an equal listed bean as unchanged.
     */
    private boolean containsProgram(ProgramBean targetBean)
    {
        for (int i = 0, size = LedApplication.programs.size(); i < size; i++)
        {
            if (((ProgramBean) LedApplication.programs.get(i)).equals(targetBean))
                return true;
        }
        return false;
    }

    /**
     * Replaces a program by deleting it and inserting the new bean at the same index, with notices
     * held back in both steps, so exactly one MSG_REFRESH or MSG_UPDATE_FAILED is posted.
     */
    private boolean updateProgram(ProgramBean bean, int position)
    {
        if (deleteProgramAt(position, false))
        {
            if (addProgram(bean, position, false))
            {
                handler.sendEmptyMessage(MSG_REFRESH);
                Logger.log(this.TAG, "update program success");
                return true;
            }
        }
        // Also reached when the delete succeeded but the insert failed; the old program is then
        // already gone from the list and the database.
        handler.sendEmptyMessage(MSG_UPDATE_FAILED);
        return false;
    }

    /**
     * Inserts into the database first and changes the shared list only when the returned row id is
     * above zero.
     */
    private boolean addProgram(ProgramBean bean, int position, boolean notify)
    {
        if (dbHelper == null)
            return false;

        if (dbHelper.insertProgram(CommandSender.toContentValues(bean)) > 0L)
        {
            Logger.log(this.TAG, "add success");
            // Position -1 appends; any other value inserts at that index and shifts later rows
            // down, as updateProgram needs.
            if (position != -1)
                LedApplication.programs.add(position, bean);
            else
                LedApplication.programs.add(bean);
            if (notify)
                handler.sendEmptyMessage(MSG_REFRESH);
            return true;
        }
        else
        {
            if (notify)
                handler.sendEmptyMessage(MSG_ADD_FAILED);
        }
        return false;
    }

    @Override
    public void run()
    {
        super.run();
        // Cases 11 and 13 may return early, skipping the reset of pendingAction at the end.
        switch (pendingAction)
        {
            case 10://删除单一节目
                if (selectedPosition != -1)
                    deleteProgramAt(selectedPosition, true);
                selectedPosition = -1;
                break;
            case 11://添加节目
                if (pendingBean != null)
                {
                    if (containsProgram(pendingBean))
                    {
                        handler.sendEmptyMessage(MSG_EXISTS);
                        Logger.log(this.TAG, "target bean is exists");
                        return;
                    }
                    addProgram(pendingBean, -1, true);
                    pendingBean = null;
                }
                break;
            case 12://sendAllPrograms
                // Both flags are cleared before the request goes out, so an earlier answer or stop
                // cannot end the wait at once.
                responseReceived = false;
                stopRequested = false;
                requestDeviceInfo();
                // wait until the device answers or the send is stopped
                while (!responseReceived && !stopRequested)
                    ;
                // A reply, when present, replaces LedApplication.deviceInfo, which sendAllPrograms
                // reads for screen size and colour type.
                if (responseData != null)
                {
                    Packet replyPacket = new Packet();
                    LedApplication.deviceInfo = replyPacket.parse(responseData);
                    responseData = null;
                }
                // When the wait ended through stopRequested alone, nothing is sent.
                if (responseReceived)
                    sendAllPrograms();
                break;
            case 13:

                if (pendingBean != null)
                {
                    // An edit that comes back equal to a listed program changes nothing and posts
                    // no message.
                    if (containsProgram(pendingBean))
                    {
                        Logger.log(this.TAG, "program not modify ,ignore...");
                        return;
                    }
                    if (updatePosition != -1)
                    {
                        updateProgram(pendingBean, updatePosition);

                    }
                    updatePosition = -1;
                }
                pendingBean = null;
                break;

            case 14:// delete all programs
                stopRequested = false;
                // Deleting from the last row to the first keeps the indices of rows not yet
                // visited valid while the shared list shrinks. The loop stops at the next row once
                // stopRequested is set, and a single refresh follows.
                for (int i = adapter.getCount() - 1; i >= 0; i--)
                {
                    if (stopRequested)
                        break;
                    deleteProgramAt(i, false);
                }
                handler.sendEmptyMessage(MSG_REFRESH);
                break;
        }
        pendingAction = -1;

    }


    private void sendAllPrograms()
    {
        // Only the rows checked in the adapter are sent, in the adapter's order.
        ArrayList checkedItems = adapter.getCheckedItems();

        int len = checkedItems.size();
        ArrayList programPackets = null; // only for not big one use
        ArrayList extendedPackets = null; // only for big one use

        // Screen width comes from device-info bytes 7 and 6, passed to ByteUtils.toInt in that
        // order, and height from bytes 9 and 8. Without device info the sizes default to 256 by
        // 32.
        int screenWidth = LedApplication.deviceInfo != null ? ByteUtils.toInt(new byte[]
        { LedApplication.deviceInfo[7], LedApplication.deviceInfo[6] }) : 256;
        int screenHeight = LedApplication.deviceInfo != null ? ByteUtils.toInt(new byte[]
        { LedApplication.deviceInfo[9], LedApplication.deviceInfo[8] }) : 32;

        extendedPackets = new ArrayList();
        programPackets = new ArrayList();

        // Programs are laid out one after another. In standard mode the first starts after 4 bytes
        // per program plus 128 plus 444, so with 3 checked programs it starts at 12 + 128 + 444 =
        // 584.
        int startPosition = LedApplication.largeScreen ? EXTENDED_DATA_OFFSET : len * 4 + 128 + 444;
        for (int i = 0; i < len; i++)
        {
            ProgramBean bean = (ProgramBean) checkedItems.get(i);
            ArrayList itemArrs = buildProgramItems(bean, screenWidth, screenHeight);

            if (!LedApplication.largeScreen)
            {
                ProgramPacket resolved = buildProgramPacket(itemArrs, bean, startPosition, screenWidth, screenHeight);
                programPackets.add(resolved);
                // The next program begins after this packet's bytes plus 444 in standard mode, and
                // directly after the packet in large-screen mode.
                startPosition += resolved.toBytes().length + 444;
            }
            else
            {
                ExtendedProgramPacket resolved = buildExtendedPacket(itemArrs, bean, startPosition, screenWidth, screenHeight);
                extendedPackets.add(resolved);
                startPosition += resolved.toBytes().length;
            }
        }

        // The whole list goes into one SendRequest of the kind matching the screen mode, and
        // startSend starts its thread.
        startSend(LedApplication.largeScreen ? new SendRequest((List) extendedPackets) : new SendRequest(programPackets));
    }

    /**
     * Returns the display items of one program: an optional side item when showStyle is not 0,
     * then a clock or text item in the remaining area. The screen sizes are local copies shrunk
     * for border and frame.
     */
    private ArrayList buildProgramItems(ProgramBean currentProgram, int screenWidth, int screenHeight)
    {
        ArrayList itemArrs = new ArrayList();
        boolean pictureOnly;

        boolean hasBorder = false;
        int borderWidth = 0;
        if (currentProgram.getBorderEnabled() == 1)
        {
            hasBorder = true;
            // The border width comes from a table indexed by the program's border type and is used
            // only when the border is enabled.
            borderWidth = EffectTable.BORDER_WIDTHS[currentProgram.getBorderType()];
        }
        int picW = 64;
        int picH = 32;

        int showStyle = currentProgram.getShowStyle();
        // use picture style
        if (showStyle != 0)
        {
            ProgramItem timeItem = null;
            switch (showStyle)
            {
            case 1: // left-aligned clock picture
            case 2: // right-aligned clock picture
                timeItem = new ProgramItem(new PictureItemType(this, null));
                int hourValue = currentProgram.getHourValue();
                int minuteValue = currentProgram.getMinuteValue();
                int secondValue = currentProgram.getSecondValue();

                boolean enableTime = (currentProgram.getTimeEnabled() == 1);
                int clockFontIndex = currentProgram.getClockFont();

                timeItem.setHourValue(hourValue);
                timeItem.setMinuteValue(minuteValue);
                timeItem.setSecondValue(secondValue);
                // displayFlag starts from the clock font's table flags. Bits 2, 4 and 8 are then
                // set for each shown hour, minute or second part.
                int displayFlag = EffectTable.CLOCK_FONT_FLAGS[clockFontIndex];
                byte[] digitStyles = new byte[3];
                if (currentProgram.getShowHours() == 1)
                {
                    displayFlag |= 2; //show hours
                    // Each digit style byte holds the colour index from DIGIT_COLORS in its high
                    // four bits and the format in its low four, so colour 3 with format 1 gives
                    // 0x31.
                    digitStyles[0] = (byte) ((EffectTable.DIGIT_COLORS[currentProgram.getHourColor()] << 4) | EffectTable.HOUR_FORMATS[hourValue]);
                }

                if (currentProgram.getShowMinutes() == 1)
                {
                    displayFlag |= 4; //show minutes
                    digitStyles[1] = (byte) ((EffectTable.DIGIT_COLORS[currentProgram.getMinuteColor()] << 4) | EffectTable.MINUTE_FORMATS[minuteValue]);
                }

                if (currentProgram.getShowSeconds() == 1)
                {
                    displayFlag |= 8; //second
                    digitStyles[2] = (byte) ((EffectTable.DIGIT_COLORS[currentProgram.getSecondColor()] << 4) | EffectTable.SECOND_FORMATS[secondValue]);
                }

                timeItem.setDigitStyles(digitStyles);
                byte[] padding = new byte[3];
                byte[] word_spaces = new byte[3];

                int space_hh_mm = 0;
                int space_mm_ss = 0;
                int h = 0, m = 0, s = 0;
                boolean h_shows, m_shows;

                // width of each shown part and the space behind it
                h_shows = ((displayFlag & 2) != 0);
                if (h_shows)
                {
                    h = scaleToFont(hourWidth(hourValue), clockFontIndex);
                    space_hh_mm = 2;
                }

                m_shows = ((displayFlag & 4) != 0);
                if (m_shows)
                {
                    m = scaleToFont(minuteWidth(minuteValue), clockFontIndex);
                    // Minutes get bit 6 when hours come before them; seconds get bit 7 when both
                    // earlier parts show and bit 6 when only one does.
                    word_spaces[1] = (byte) (h_shows ? 1 << 6 : 0);
                    space_mm_ss = 2;
                }

                if ((displayFlag & 8) != 0)
                {
                    s = scaleToFont(secondWidth(secondValue), clockFontIndex);
                    if (h_shows && m_shows)
                        word_spaces[2] = (byte) (1 << 7);
                    else if (h_shows || m_shows)
                        word_spaces[2] = (byte) (1 << 6);
                    else
                        word_spaces[2] = 0;
                }

                // In one-row mode every spacing byte is cleared, because the gaps come from the
                // two-pixel spaces in the padding instead.
                if (enableTime)
                    word_spaces[0] = word_spaces[1] = word_spaces[2] = 0;

                timeItem.setSpacings(word_spaces);

                if (enableTime)
                {
                    // all parts in one row, centred in the picture
                    int sum = s + (h + space_hh_mm + m + space_mm_ss);
                    // The row width is rounded up to a multiple of 32 and capped at the screen
                    // width. With three 20-pixel parts, sum = 20 + 2 + 20 + 2 + 20 = 64, so picW
                    // is 64 and the parts start at 0, 22 and 44.
                    picW = (int) (Math.ceil(sum * 1.0 / 32) * 32);
                    if (picW > screenWidth)
                        picW = screenWidth;

                    int offset = picW / 2 - sum / 2;
                    if (offset < 0)
                        offset = 0;
                    padding[0] = (byte) offset;

                    offset = offset + h + space_hh_mm;
                    // A start of 255 or more cannot fit in the byte, so that part's display bit is
                    // removed and its padding is set to -1.
                    if (offset >= 255)
                    {
                        displayFlag = displayFlag & ~4; //不显示
                        padding[1] = -1;
                    }
                    else
                        padding[1] = (byte) offset;

                    offset = offset + m + space_mm_ss;
                    if (offset >= 255)
                    {
                        displayFlag = displayFlag & ~8; //不显示
                        padding[2] = -1;
                    }
                    else
                        padding[2] = (byte) offset;
                }
                else
                {
                    // each part centred on its own
                    int maxWidth = (h > m) ? (h > s ? h : s) : (m > s ? m : s);

                    // The required width * 32 pixels
                    picW = (int) (Math.ceil(maxWidth * 1.0 / 32) * 32);
                    // Here picW is the widest part rounded up to 32. Each part is centred on its
                    // own: with h = 40 and m = 20, picW = 64 and the paddings are 32 - 20 = 12 and
                    // 32 - 10 = 22.
                    if (picW > screenWidth)
                        picW = screenWidth;

                    int partWidth = 0;
                    if (h != 0)
                    {
                        partWidth = (h > picW) ? picW : h;
                        padding[0] = (byte) (picW / 2 - partWidth / 2);
                    }
                    if (m != 0)
                    {
                        partWidth = (m > picW) ? picW : m;
                        padding[1] = (byte) (picW / 2 - partWidth / 2);
                    }
                    if (s != 0)
                    {
                        partWidth = (s > picW) ? picW : s;
                        padding[2] = (byte) (picW / 2 - partWidth / 2);
                    }
                }
                timeItem.setDisplayFlags(displayFlag);
                timeItem.setPaddings(padding);
                // Clock pictures always take the full screen height before the border is removed.
                picH = screenHeight;
                break;
            case 3:
            case 4:
                // square picture on the shorter screen side
                timeItem = new ProgramItem(new TextItemType(this, null));
                timeItem.setFrameCounts(new byte[] { 1, 1, 1 });
                timeItem.setFrameOrder(new byte[] { 3, 2, 1 });
                // Styles 3 and 4 use a square on the shorter screen side, so a 256 by 32 screen
                // gives 32 by 32.
                picW = (screenWidth > screenHeight) ? screenHeight : screenWidth;
                picH = picW;
                break;
            }
            timeItem.setStartTime(0);
            timeItem.setDuration(0);
            timeItem.setItemType(timeItem.getTypeCode());
            timeItem.setStartFrame(0);

            int x;

            switch (showStyle)
            {
            case 2:
            case 4:
                // right-align picture
                x = screenWidth - borderWidth - picW + borderWidth;
                break;
            default:
                x = borderWidth;
                break;
            }

            // Width loses one border width and height loses two. The item is kept only if both
            // stay above zero.
            picW -= borderWidth;
            int itemHeight = picH - borderWidth * 2;
            timeItem.setX(x);
            timeItem.setY(borderWidth);
            timeItem.setWidth(picW);
            timeItem.setHeight(itemHeight);
            if (picW > 0 && itemHeight > 0)
                itemArrs.add(timeItem);
            pictureOnly = true;
        }
        else
            pictureOnly = false;

        /************************************* Outer Border 边框 *****************************************/

        if (hasBorder)
        {
            // The text area loses the border on both sides, so 256 by 32 with a 2-pixel border
            // leaves 252 by 28, starting at (2, 2).
            screenWidth -= (borderWidth * 2);
            screenHeight -= (borderWidth * 2);
        }
        /************************************* end Outer Border 边框 *****************************************/

        int startWidth = borderWidth;// x
        int startHeight = borderWidth; // y

        // Large screens with the frame on lose one more pixel per side, so the same example starts
        // at (3, 3) with 250 by 26.
        if (LedApplication.largeScreen && currentProgram.getFrameEnabled() == 1)
        {
            // leave room for the frame around the program
            startWidth += FRAME_WIDTH;
            startHeight += FRAME_WIDTH;
            screenWidth -= 2 * FRAME_WIDTH;
            screenHeight -= 2 * FRAME_WIDTH;
        }

        if (currentProgram.getClockMode() == 1)
        {
            // Clock mode fills the whole remaining area with a fixed duration of 500, font size 1
            // and style 1.
            ClockItemType clockType = new ClockItemType(this, currentProgram.getContent());
            ProgramItem timeItem = new ProgramItem(clockType);
            timeItem.setStartTime(0);
            timeItem.setDuration(500);
            timeItem.setItemType(timeItem.getTypeCode());

            timeItem.setMode(0);

            timeItem.setFontSize(1);
            timeItem.setStyle(1);

            timeItem.setBackgroundColor(0);
            timeItem.setBorderColor(0);
            timeItem.setShadowColor(0);
            timeItem.setX(startWidth);
            timeItem.setY(startHeight);
            timeItem.setWidth(screenWidth);
            timeItem.setHeight(screenHeight);
            itemArrs.add(timeItem);
        }
        else
        {
            TimeItemType item = new TimeItemType(this, currentProgram.getContent());
            ProgramItem timeItem = new ProgramItem(item);
            timeItem.setStartTime(0);
            // Duration is the table value for the chosen index times 100.
            timeItem.setDuration(EffectTable.DURATIONS[currentProgram.getDurationIndex()] * 100);
            timeItem.setItemType(timeItem.getTypeCode());
            timeItem.setMode(0);
            timeItem.setFontSize(EffectTable.FONT_SIZES[currentProgram.getFontSizeIndex()]);
            timeItem.setStyle(currentProgram.getTextStyle());
            timeItem.setBackgroundColor(0);
            timeItem.setBorderColor(0);
            timeItem.setShadowColor(0);
            timeItem.setTextEffect(currentProgram.getTextEffect());


                // time display mode depends on what the device supports
                byte colorType = LedApplication.deviceInfo != null ? LedApplication.deviceInfo[10] : 0;
                int timeMode = currentProgram.getTimeMode();
                switch (colorType)
                {
                    case 1:
                        timeItem.setTimeMode(0);
                        break;
                    case 2:
                        if (timeMode < 0 || timeMode > 2)
                            timeItem.setTimeMode(0);
                        else
                            timeItem.setTimeMode(timeMode);

                        break;
                    case 3:
                        timeItem.setTimeMode(timeMode);
                        break;
                    default:
                        break;
                }
            timeItem.setTextSpeed(currentProgram.getTextSpeed());
            timeItem.setTextColor(currentProgram.getTextColor());
            int vertAlign = currentProgram.getVerticalAlign();
            int horzAlign = currentProgram.getHorizontalAlign();
            int alignMode = currentProgram.getAlignMode();
            int vert;
            int horz;
            // In align mode 1, vertical values 0 and 2 pass through and horizontal 0 and 2 are
            // swapped; any other value becomes 1. In other modes both are 1.
            if (alignMode == 1)
            {
                switch (vertAlign)
                {
                    case 0:
                        vert = 0;
                        break;
                    case 2:
                        vert = 2;
                        break;
                    default:
                        vert = 1;
                        break;
                }
                switch (horzAlign)
                {
                    case 0:
                        horz = 2;
                        break;
                    case 2:
                        horz = 0;
                        break;
                    default:
                        horz = 1;
                        break;
                }
            }
            else
            {
                vert = 1;
                horz = 1;
            }
            timeItem.setHorizontalAlign(horz);
            timeItem.setVerticalAlign(vert);
            timeItem.setAlignMode(alignMode);

            if (pictureOnly)
            {
                // The text starts after the picture for styles 1 and 3 and keeps its start for 2
                // and 4. For every picture style its width loses picW, which has already been
                // reduced by one border width.
                switch (showStyle)
                {
                case 1:
                case 3:
                    // text starts right of the picture
                    startWidth += picW;
                    break;
                default:
                    break;
                }
                screenWidth -= picW;
            }

            // The text item is dropped when nothing is left, for example when a square picture
            // takes the whole width.
            if (screenWidth > 0 && screenHeight > 0)
            {
                timeItem.setX(startWidth);
                timeItem.setY(startHeight);
                timeItem.setWidth(screenWidth);
                timeItem.setHeight(screenHeight);
                itemArrs.add(timeItem);
            }
        }

        return itemArrs;
    }


    final void requestDeviceInfo()
    {
        // Command 0 is sent to LedApplication.deviceAddress. The message code and handler go along
        // so the reply can come back through the handler.
        Packet sendPacket = new Packet((byte) 0, LedApplication.deviceAddress);
        CommandSender.sendCommand(MSG_DEVICE_INFO, handler, sendPacket.toBytes());
        requestCount++;
    }

    /**
     * Builds the program packet of the standard protocol: play settings,
     * border data, item headers and a 36 byte extension block.
     */
    private ProgramPacket buildProgramPacket(ArrayList items, ProgramBean bean, int startOffset, int screenWidth, int screenHeight)
    {
        ProgramPacket packet = new ProgramPacket(items);
        packet.setPlayCount(bean.getPlayCount());
        packet.setPlayTime(bean.getPlayTime());
        // Week mask 255 sets all eight bits. Dates and times are set to 0 and -1.
        packet.setWeekMask(255);
        packet.setStartDate(0);
        packet.setEndDate(-1);
        packet.setStartTime(0);
        packet.setEndTime(-1);
        if (bean.getBorderEnabled() == 1)
        {
            // Each border setting is a table lookup indexed by the program's stored choice.
            int speed = EffectTable.BORDER_SPEEDS[bean.getBorderSpeed()];
            int runType = EffectTable.BORDER_RUN_TYPES[bean.getBorderRunType()];
            int borderStyle = EffectTable.BORDER_STYLES[bean.getBorderStyle()];
            int borderWidth = EffectTable.BORDER_WIDTHS[bean.getBorderType()];
            packet.setBorderSpeed(speed);
            packet.setBorderRunType(runType);
            packet.setBorderStyle(borderStyle);
            packet.setBorderWidth(borderWidth);

            CacheManager.getInstance();
            Bitmap bitmap = (Bitmap) LedApplication.borderBitmaps.get(bean.getBorderType());
            // The border bitmap for the type is split into six arrays: red, green and blue for
            // rows, then for columns.
            int[][] borderPixels = BitmapUtils.splitBorder(bitmap, borderWidth, false);
            packet.setRedRows(borderPixels[0]);
            packet.setGreenRows(borderPixels[1]);
            packet.setBlueRows(borderPixels[2]);
            packet.setRedColumns(borderPixels[3]);
            packet.setGreenColumns(borderPixels[4]);
            packet.setBlueColumns(borderPixels[5]);
        }
        int itemCount = items.size();

        ProgramPacketItem[] headers = new ProgramPacketItem[itemCount];

        for (int index = 0; index < itemCount; ++index)
        {
            ProgramItem item = (ProgramItem) items.get(index);
            headers[index] = new ProgramPacketItem();
            // Item data follows on from startOffset, and each item adds its byte length: a first
            // item of 100 bytes at 584 puts the second at 684.
            headers[index].setOffset(startOffset);
            headers[index].setItemType(item.getItemType());
            headers[index].setMode(item.getMode());
            headers[index].setFontSize(item.getFontSize());
            headers[index].setStyle(item.getStyle());
            startOffset = startOffset + item.toBytes().length;
        }

        packet.setItems(headers);
        byte[] extendBuffer = new byte[36];
        // The block starts with a two-byte constant and a two-byte version of 1. Frame data for
        // the items follows from byte 4, and the rest stays zero.
        byte[] magicBytes = ByteUtils.toBytes((short) 23041);
        System.arraycopy(magicBytes, 0, extendBuffer, 0, 2);
        byte[] versionBytes = ByteUtils.toBytes((short) 1);
        System.arraycopy(versionBytes, 0, extendBuffer, 2, 2);
        if (bean.getFrameEnabled() == 1)
        {
            int offsetStart = 4;
            // The frame effect, speed, step and colour are encoded into one value, and two bytes
            // of it are copied for each item.
            byte[] frameBytes = ByteUtils.toBytes(BitmapUtils.encodeFrame(EffectTable.FRAME_EFFECTS[bean.getFrameEffect()], bean.getFrameSpeed(), bean.getFrameStep(), bean.getFrameColor()));
            for (int k = 0; k < itemCount; ++k)
            {
                offsetStart += k * 2;
                System.arraycopy(frameBytes, 0, extendBuffer, offsetStart, 2);
            }
        }
        packet.setExtendData(extendBuffer);

        return packet;
    }

    /**
     * Same play settings, border setup and chained item offsets as buildProgramPacket, but each
     * header carries its own frame settings and no extension block is added.
     */
    private ExtendedProgramPacket buildExtendedPacket(ArrayList items, ProgramBean bean, int startOffset, int screenWidth, int screenHeight)
    {
        ExtendedProgramPacket packet = new ExtendedProgramPacket(items);
        packet.setPlayCount(bean.getPlayCount());
        packet.setPlayTime(bean.getPlayTime());
        packet.setWeekMask(255);
        packet.setStartDate(0);
        packet.setEndDate(-1);
        packet.setStartTime(0);
        packet.setEndTime(-1);
        if (bean.getBorderEnabled() == 1)
        {
            int speed = EffectTable.BORDER_SPEEDS[bean.getBorderSpeed()];
            int runType = EffectTable.BORDER_RUN_TYPES[bean.getBorderRunType()];
            int borderStyle = EffectTable.BORDER_STYLES[bean.getBorderStyle()];
            int borderWidth = EffectTable.BORDER_WIDTHS[bean.getBorderType()];
            packet.setBorderSpeed(speed);
            packet.setBorderRunType(runType);
            packet.setBorderStyle(borderStyle);
            packet.setBorderWidth(borderWidth);

            CacheManager.getInstance();
            Bitmap bitmap = (Bitmap) LedApplication.borderBitmaps.get(bean.getBorderType());
            int[][] borderPixels = BitmapUtils.splitBorder(bitmap, borderWidth, false);
            packet.setRedRows(borderPixels[0]);
            packet.setGreenRows(borderPixels[1]);
            packet.setBlueRows(borderPixels[2]);
            packet.setRedColumns(borderPixels[3]);
            packet.setGreenColumns(borderPixels[4]);
            packet.setBlueColumns(borderPixels[5]);
        }
        int itemCount = items.size();
        ExtendedPacketItem[] headers = new ExtendedPacketItem[itemCount];
        for (int index = 0; index < itemCount; ++index)
        {
            ProgramItem item = (ProgramItem) items.get(index);
            headers[index] = new ExtendedPacketItem();
            headers[index].setOffset(startOffset);
            headers[index].setItemType(item.getItemType());
            headers[index].setMode(item.getMode());
            headers[index].setFontSize(item.getFontSize());
            headers[index].setStyle(item.getStyle());
            if (bean.getFrameEnabled() == 1)
            {
                int frameColor = bean.getFrameColor();
                // color index 0 means black, otherwise look up the table
                if (frameColor != 0)
                    frameColor = EffectTable.FRAME_COLORS[frameColor - 1];
                int red = Color.red(frameColor);
                int green = Color.green(frameColor);
                int blue = Color.blue(frameColor);
                // The frame colour is sent as red, green, blue and a fixed fourth byte of 1.
                byte[] colorKey = new byte[] { (byte) red, (byte) green, (byte) blue, 1 };
                headers[index].setFrameColor(colorKey);
                headers[index].setFrameEffect((byte) EffectTable.FRAME_EFFECTS[bean.getFrameEffect()]);
                headers[index].setFrameSpeed((byte) bean.getFrameSpeed());
                headers[index].setFrameStep((byte) bean.getFrameStep());
            }
            // Offsets chain across items exactly as in the standard packet.
            startOffset = startOffset + item.toBytes().length;
        }
        packet.setItems(headers);

        return packet;

    }
}
