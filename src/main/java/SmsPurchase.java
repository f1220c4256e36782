/*
 * Runs the purchase screens, each drawn once per frame by a GameEngine scene. Each paint method
 * clears the screen to black, draws a centred message from the game text table and up to two
 * buttons. A negative keyStates[14] triggers the left button's action and a negative keyStates[13]
 * triggers the right one's. SMS purchases switch to scene 2008, whose paintSending starts a thread
 * that runs run() and then shows the result stored in state. The other offers are paid with game
 * money through GameEngine.addMoney. Progress flags persist in a single 7-byte record through
 * ReadRS.
 */
import com.ophyer.SmsSender;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsPurchase  implements Runnable
{
    // === Fields ===
	private static int screenWidth_ = 240;
    private static int screenHeight_ = 320;
    /**
     * time and playTimes are only stored in bytes 0 and 1 of the record and printed by toString.
     */
    private static byte time = 90;
    private static int playTimes = 1;    
    /**
     * Scene to return to when a purchase flow ends; paintPayment and paintConfirm keep the value
     * 17 instead of copying focusIndex, and 2015 or 2016 records which offer led to scene 2014.
     */
    public static int g_ScreenID;
    private static SmsSender smsClient_;
    static boolean adHasShown = false;
    private static boolean bonusPurchased = false;
    static boolean isFromMenu = false;
    private static String RECORD_NAME = "PT";
    private static String SMS_URL = "106500001";
    private static String messageText = "SMS_COMMAND_1";
    /**
     * Number of messages a purchase needs, game_prices / prices_per_sms; with 4 and 2 that is 2.
     * It is forced to 1 when isFromMenu is set and after a finished series.
     */
    private static int SEND_NUMS=0;
    private static int game_prices=4;
    private static int prices_per_sms=2;
    /**
     * Messages sent in the current series; it is raised only after a send succeeds and is stored
     * in the record as a single byte.
     */
    private static int hasSend_NUM=0;
    /**
     * Result shown by paintSending: 0 sending, 1 sending not permitted, 2 other failure, 200 sent.
     */
    private static int state;
    /**
     * Request to start a send; paintSending clears it on the frame that starts the thread, so each
     * request starts one thread.
     */
    private static boolean trueSend = false;
    private static boolean fail = false;
    /**
     * Set by paintConfirm so that a finished series credits 15000 instead of 1000.
     */
    private static boolean overRegister = false;
    private static String successMessage = "\u4F60\u5DF2\u7ECF\u6210\u529F\u8D2D\u4E70\u8BE5\u6E38\u620F\uFF0C\u5C3D\u60C5\u4EAB\u53D7\u4E50\u8DA3\u5427\uFF01";
    private static String isSending = "\u77ED\u4FE1\u53D1\u9001\u4E2D\u2026\u2026";
    private static String failTitle = "\u77ED\u4FE1\u53D1\u9001\u5931\u8D25\uFF01";
    private static String netConnectFaile = "\u7F51\u7EDC\u8FDE\u63A5\u5931\u8D25\uFF0C\u662F\u5426\u91CD\u8BD5\uFF1F";
    private static String btSend = "\u53D1\u9001";
    private static String btPay = "\u652F\u4ED8";
    private static String btConfirm = "\u786E\u8BA4";
    private static String btExit = "\u9000\u51FA";
    private static String btCancel = "\u8FD4\u56DE";
    private static String btContinue = "\u91CD\u8BD5";
    static boolean firstBuy = false;
    static boolean purchaseEnabled = false;
    static boolean buyAfterTimeout = false;
    static boolean  notTrueSend = false;
    /**
     * True shows the pay/cancel offer in paintStatus and paintPurchase; false shows the follow-up
     * screen (text 453) used when cashAmount was below the price.
     */
    private static boolean notPaying = true;
    private static boolean buyPrompt = false; 

    // === Constructor ===
    SmsPurchase() {}
    
    // === Static Initialization Methods ===
    static void init() {
        // The config needs at least four comma-separated fields, and the fourth must be non-zero
        // or the division below throws.
        String[] smsConfig = readSmsConfig();
        SMS_URL = smsConfig[0];
        messageText = smsConfig[1];
        game_prices = Integer.parseInt(smsConfig[2]);
        prices_per_sms = Integer.parseInt(smsConfig[3]);
        SEND_NUMS = game_prices / prices_per_sms;
        fail = false;
        // The record is loaded before the isFromMenu check because it restores isFromMenu and
        // hasSend_NUM; on first run it creates the record from the defaults.
        ReadRS(false);

        if (isFromMenu) {
            SEND_NUMS = 1;
            hasSend_NUM = 0;
        }
        new SmsPurchase();
        smsClient_ = new SmsSender(GloftGAN2.instance);
        // The channel and command from SmsSender replace the configured ones, so the config only
        // feeds the message count.
        SMS_URL = smsClient_.getChannel();
        messageText = smsClient_.getCommand();
    }

    public static void paintProgress(Graphics g) {
        GameEngine.prepareScreen();
        g.setClip(0, 0, screenWidth_, screenHeight_);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth_, screenHeight_);
        // Text 439 with X and Y replaced by the sent and remaining counts; with SEND_NUMS 2 and
        // one sent, both become 1. Only the first digit of each count is used.
        drawText(
            g,
            GameEngine.getText(439).replace('X', ("" + hasSend_NUM).charAt(0)).replace('Y',
                ("" + (SEND_NUMS - hasSend_NUM)).charAt(0)), screenWidth_ >> 1,
            screenHeight_ >> 1, 3);
        drawButtons(g, btSend, btExit);
        // The left button requests the next message through scene 2008; the right button resets
        // and saves the game, then goes to scene -1.
        if (GameEngine.keyStates[14] < 0) {
            state = 0;
            trueSend = true;
            g_ScreenID = GameEngine.focusIndex;
            GameEngine.setScene(2008);
            return;
        }
        if (GameEngine.keyStates[13] < 0) {
            GameEngine.resetGame();
            GameEngine.saveOrLoadRecord(true);
            GameEngine.setScene(-1);
        }
	}

    public static void paintPayment(Graphics g) {
        GameEngine.prepareScreen();
        g.setClip(0, 0, screenWidth_, screenHeight_);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth_, screenHeight_);
        // Two steps: the offer (449) with pay/cancel, then, once buyAfterTimeout is set, a
        // confirmation (450) whose only button returns to g_ScreenID.
        if (buyAfterTimeout) {
            drawText(g, GameEngine.getText(450), screenWidth_ >> 1, screenHeight_ >> 1, 3);
            drawButtons(g, btConfirm, null);
        } else {
            drawText(g, GameEngine.getText(449), screenWidth_ >> 1, screenHeight_ >> 1, 3);
            drawButtons(g, btPay, btCancel);
        }

        if (g_ScreenID != 17) {
            g_ScreenID = GameEngine.focusIndex;
        }
        if (GameEngine.keyStates[14] < 0) {
            if (buyAfterTimeout) {
                GameEngine.setScene(g_ScreenID);
                notPaying = true;
                return;
            }
            // Paying takes 20000 without checking cashAmount, sets cash to 300, mirrors it into
            // player.stats[0], and persists the flag and the save.
            GameEngine.addMoney(-20000);
            GameEngine.cash = 300;
            GameEngine.player.stats[0] = GameEngine.cash;
            buyAfterTimeout = true;
            ReadRS(true);
            GameEngine.saveOrLoadRecord(true);
            return;
        }
        if (!buyAfterTimeout && GameEngine.keyStates[13] < 0) {
            notPaying = true;
            GameEngine.setScene(g_ScreenID);
        }
	}

    public static void paintConfirm(Graphics g) {
        GameEngine.prepareScreen();
        g.setClip(0, 0, screenWidth_, screenHeight_);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth_, screenHeight_);
        drawText(g, GameEngine.getText(447), screenWidth_ >> 1, screenHeight_ >> 1, 3);
        drawButtons(g, btSend, btCancel);
        if (GameEngine.keyStates[14] < 0) {
            // overRegister marks this series as the bonus purchase that run() credits with 15000.
            overRegister = true;
            state = 0;
            trueSend = true;
            
            if (g_ScreenID != 17) {
                g_ScreenID = GameEngine.focusIndex;
            }
            GameEngine.setScene(2008);
            return;
        }
        if (GameEngine.keyStates[13] < 0) {
            GameEngine.setScene(g_ScreenID);
            // Cancelling while bossAlive is set clears it, sets the low eight dirtyFlags bits and
            // turns soundOn back on.
            if (GameEngine.bossAlive) {
                GameEngine.bossAlive = false;
                GameEngine.dirtyFlags |= 0xff;
                GameEngine.soundOn = true;
            }
        }
	}

    public static void paintStatus(Graphics g) {
        GameEngine.prepareScreen();
        g.setClip(0, 0, screenWidth_, screenHeight_);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth_, screenHeight_);
        // The screen is chosen in priority order: disabled purchase (485), already bought (452),
        // offer (451), follow-up (453).
        if (!purchaseEnabled) {
            drawText(g, GameEngine.getText(485), screenWidth_ >> 1, screenHeight_ >> 1, 3);
            drawButtons(g, btConfirm, null);
        }else if (notTrueSend) {
            drawText(g, GameEngine.getText(452), screenWidth_ >> 1, screenHeight_ >> 1, 3);
            drawButtons(g, btConfirm, null);
        } else if (notPaying) {
            drawText(g, GameEngine.getText(451), screenWidth_ >> 1, screenHeight_ >> 1, 3);
            drawButtons(g, btPay, btCancel);
        } else {
            drawText(g, GameEngine.getText(453), screenWidth_ >> 1, screenHeight_ >> 1, 3);
            drawButtons(g, btConfirm, null);
        }

        if (GameEngine.keyStates[14] < 0) {
            if (!purchaseEnabled) {
                GameEngine.setScene(7);
                GameEngine.soundPlaying = false;
                GameEngine.stopMusic();
                notPaying = true;
                return;
            }
            // The "bought" screen returns to g_ScreenID and sends event 9 to the player.
            if (notTrueSend) {
                GameEngine.setScene(g_ScreenID);
                GameEngine.player.handleEvent(9, null);
                notPaying = true;
                return;
            }
            if (notPaying) {
                // At 20000 or more the price is taken and notTrueSend is persisted, so the next
                // frame shows text 452; below that the follow-up screen appears.
                if (GameEngine.cashAmount >= 20000) {
                    GameEngine.addMoney(-20000);
                    notTrueSend = true;
                    ReadRS(true);
                    GameEngine.saveOrLoadRecord(true);
                    return;
                }
                notPaying = false;
                return;
            }
            // The follow-up's confirm tags g_ScreenID as 2015 and moves to scene 2014.
            notPaying = true;
            g_ScreenID = 2015;
            GameEngine.setScene(2014);
            return;
        }
        if (GameEngine.keyStates[13] < 0) {
            // The right button acts only on the pay/cancel offer, leaving for scene 7 with music
            // stopped.
            if (!notTrueSend&&notPaying&&purchaseEnabled) {
                GameEngine.setScene(7);
                GameEngine.soundPlaying = false;
                GameEngine.stopMusic();
                notPaying = true;
            }
        }
	}

    public static void paintPurchase(Graphics g) {
        GameEngine.prepareScreen();
        g.setClip(0, 0, screenWidth_, screenHeight_);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth_, screenHeight_);
        // buyPrompt marks a paid purchase waiting for its confirmation (446).
        if (buyPrompt) {
            drawText(g, GameEngine.getText(446), screenWidth_ >> 1, screenHeight_ >> 1, 3);
            drawButtons(g, btConfirm, null);
        } else if (notPaying) {
            drawText(g, GameEngine.getText(445), screenWidth_ >> 1, screenHeight_ >> 1, 3);
            drawButtons(g, btPay, btCancel);
        } else {
            drawText(g, GameEngine.getText(453), screenWidth_ >> 1, screenHeight_ >> 1, 3);
            drawButtons(g, btConfirm, null);
        }

        if (GameEngine.keyStates[14] < 0) {
            if (buyPrompt) {
                // Confirming sets starting cash to 300 after a buyAfterTimeout purchase and to 100
                // otherwise. If adHasShown is set, player.stats[0] becomes 40, then the level
                // restarts from worldIndex and returnState in scene 7.
                firstBuy = false;
                if (buyAfterTimeout) {
                    GameEngine.cash = 300;
                    GameEngine.player.stats[0] = GameEngine.cash;
                } else {
                    GameEngine.cash = 100;
                    GameEngine.player.stats[0] = 100;
                }
                
                if(adHasShown)
                {
                	GameEngine.player.stats[0] = 40;
                }
                adHasShown = false;
                buyPrompt = false;
                
                GameEngine.dirtyFlags|=255;
                GameEngine.startLevel(GameEngine.worldIndex, GameEngine.returnState);
				GameEngine.font.setStyle(1);
				GameEngine.setScene(7);
				GameEngine.soundOn = true;
				GameEngine.focusIndex=-1;
				GameEngine.countA=81;
                return;
            }
            if (notPaying) {
                // The check uses >=, so a cashAmount of exactly 1999 is enough.
                if (GameEngine.cashAmount >= 1999) {
                    GameEngine.addMoney(-1999);
                    buyPrompt = true;
                    return;
                }
                notPaying = false;
                return;
            }
            notPaying = true;
            // The value 2016 tells scene 2014 that the offer came from this screen rather than
            // paintStatus (2015).
            g_ScreenID = 2016;
            GameEngine.setScene(2014);
            return;
        }
        // Cancelling is possible only on the offer itself; it restarts the level without charging.
        if (!buyPrompt && notPaying && GameEngine.keyStates[13] < 0) {
        	GameEngine.dirtyFlags|=255;
	        GameEngine.startLevel(GameEngine.worldIndex, GameEngine.returnState);
			GameEngine.font.setStyle(1);
			GameEngine.setScene(7);
            return;
        }
	}
    /**
     * Add, edit or read the record store
     */
    static void ReadRS(boolean write) {
        // Record 1 holds seven bytes: time, playTimes, isFromMenu, hasSend_NUM, buyAfterTimeout,
        // notTrueSend, purchaseEnabled, with each flag stored as 1 or 0. An empty store is filled
        // from the current fields whatever write says. Any exception is printed, and the fields
        // keep their values.
        try {
            RecordStore s =
                RecordStore.openRecordStore(RECORD_NAME, true);
            // Create the record on first use
            byte[] data = new byte[7];
            if (s.getNumRecords() == 0) {
                data[0] = time;
                data[1] = (byte) playTimes; 
                data[2] = (byte) (isFromMenu ? 1 : 0);
                data[3] = (byte) hasSend_NUM;
                data[4] = (byte) (buyAfterTimeout ? 1 : 0);
                data[5] = (byte) (notTrueSend ? 1 : 0);
                data[6] = (byte) (purchaseEnabled ? 1 : 0);
                s.addRecord(data, 0, data.length);
            } else {
                if (write) {
                    data[0] = time;
                    data[1] = (byte) playTimes;
                    data[2] = (byte) (isFromMenu ? 1 : 0);
                    data[3] = (byte) hasSend_NUM;
                    data[4] = (byte) (buyAfterTimeout ? 1 : 0);
                    data[5] = (byte) (notTrueSend ? 1 : 0);
                    data[6] = (byte) (purchaseEnabled ? 1 : 0);
                    s.setRecord(1, data, 0, data.length);
                } else {
                    data = s.getRecord(1);
                    time = data[0];
                    playTimes = data[1];
                    // Only a stored 1 reads back as true; the counters are sign-extended bytes.
                    isFromMenu = (data[2] == 1);
                    hasSend_NUM = data[3];
                    buyAfterTimeout = (data[4] == 1);
                    notTrueSend = (data[5] == 1);
                    purchaseEnabled = (data[6] == 1);
                }
            }
            s.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The left button occupies (0,280)-(50,320) and the right one (190,280)-(240,320), both in a
     * fixed 240x320 clip. While the pointer is over a button it shows frame 1 and its text moves
     * one pixel. A consumed tap injects a press and release of key -21 or -22, so touch goes
     * through the same key path.
     */
    private static void drawButtons(Graphics g, String left, String right) {
    	g.setClip(0, 0, 240, 320);
    	 GameEngine.font.setStyle(1);
    	 GameEngine.font.setPaletteIndex(5);

        // Left

        if (left != null) {
	        if(GameEngine.isPointerInside(0,280,50,320))
	        {
	        	GameEngine.buttonSprites.drawFrame(g, 12, 1, 0, 280, 0, 0, 0);
	        	GameEngine.font.drawText(g,left, 26, 301, 3);        	
	        	
	        }
	        else
	        {
	        	GameEngine.buttonSprites.drawFrame(g, 12, 0, 0, 280, 0, 0, 0);
	        	GameEngine.font.drawText(g,left, 25, 300, 3);
	        }
	        
	        if(GameEngine.consumePointerInside(0,280,50,320))
	        {
	        	GameEngine.pressKey(-21);
	        	GameEngine.releaseKey(-21);
	        }
        
		}
	
        // Right
        
        if(right != null)
        {        	        
        
	        // This is a reference comparison, so only the same String instance as text 43 gets
	        // GameEngine.drawButton; its tap area is still checked below.
	        if(right == GameEngine.getText(43))
	        {
	        	GameEngine.drawButton(g);
	        }	        
	        else if(GameEngine.isPointerInside(190,280,240,320))
	        {
	        	GameEngine.buttonSprites.drawFrame(g, 12, 1, 190, 280, 0, 0, 0);
	        	GameEngine.font.drawText(g, right, 216, 301, 3);
	        }
	        else
	        {
	        	GameEngine.buttonSprites.drawFrame(g, 12, 0, 190, 280, 0, 0, 0);
	        	GameEngine.font.drawText(g, right, 215, 300, 3);
	        }
	        
	        if(GameEngine.consumePointerInside(190,280,240,320))
	        {
	        	GameEngine.pressKey(-22);
	        	GameEngine.releaseKey(-22);	        	
	        }	
        
        }
    }

    private static void drawText(Graphics g, String text, int x, int y, int anchor) {
        try {
            GameEngine.font.setStyle(1); 
            // The text is wrapped to screenWidth_-10, 230 pixels at the default width, and centred
            // on x,y.
            GameEngine.font.drawTextWrapped(g, text, x, y, 3, screenWidth_ - 10, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String[] readSmsConfig() {
        String smsInfo = null;
        try {
            // The "MIDlet-SMS-Infor" property holds channel, command, total price and price per
            // message; if reading it throws or returns null, a default string is used.
            smsInfo =
                (String) ((MIDlet) GloftGAN2.instance)
                    .getAppProperty("MIDlet-SMS-Infor");
        } catch (Exception e) {
            e.printStackTrace();
            smsInfo = "106500002,SMS_COMMAND_2,4,2";
        }

        if (smsInfo == null)
            smsInfo =
                "106500003,SMS_COMMAND_3,4,2";
        smsInfo = smsInfo.trim();
        if (smsInfo == null) {
            return null;
        }

        // Split the comma-separated config
        int p, q = 0;
        // Up to 19 commas fit, since pos also stores the end of the string.
        int pos[] = new int[20];
        int n = 0;
        if (smsInfo != null) {
            for (p = 0; p < smsInfo.length(); p++) {
                if (smsInfo.charAt(p) == ',')
                    pos[n++] = p;
            }
            pos[n++] = smsInfo.length();
        }

        String msg[] = new String[n];

        for (int j = 0; j < n; j++) {
            // Each field starts one character after the previous comma; for "A,B,4,2" pos is
            // [1,3,5,7], giving A, B, 4 and 2, and a doubled comma gives an empty field.
            q = (j > 0) ? pos[j - 1] + 1 : 0;
            msg[j] = smsInfo.substring(q, pos[j]);
        }

        return msg;
    }

    /**
     * Returns 0 on success, 1 on SecurityException and 2 on any other exception. It is
     * synchronized on the class, so concurrent sender threads run one after another.
     */
    private synchronized static int sendSms(String smsContent, String smsPark) {
        int result = 0;
        try {
            String address = "sms://" + smsPark;
            MessageConnection mc =
                (MessageConnection) Connector.open(address);

            TextMessage m =
                (TextMessage) mc.newMessage(MessageConnection.TEXT_MESSAGE);
            m.setPayloadText(smsContent);
            mc.send(m);
            // The count is raised and persisted before close, so an exception from close still
            // returns 2 even though the message was counted.
            hasSend_NUM += 1;
            ReadRS(true);
            mc.close(); // will close the connection
            result = 0;

        } catch (SecurityException se) {
            // sending is not permitted
            se.printStackTrace();
            result = 1;
        } catch (Exception e) {
            e.printStackTrace();
            result = 2;
        }
        return result;
    }
    /**
     * @see java.lang.Runnable#run()
     */
    public final void run() {
        int i = 0;
        /*
         * 0: success, 1: user cannot send sms, 2: error
         */

        String message = messageText;
        String address = SMS_URL;
        // The outcome is written to state, which the next paintSending frame reads.
        switch (sendSms(message, address)) {
            case 0 : // 0 is a success case
                state = 200;
                System.out.println("hasSend_NUM=="+hasSend_NUM);
                // When the series is complete, isFromMenu is set and money is always credited:
                // 15000 after paintConfirm, 1000 otherwise. The counters then reset to 0 sent of 1
                // and everything is saved.
                if (hasSend_NUM == SEND_NUMS) {
                	
                	if(!isFromMenu)
                	{                		                		
                		isFromMenu = true;               	                	                
                	}
                	
                	if(isFromMenu)
                	{
                		if(overRegister)
                		{
                			bonusPurchased = true;
                			GameEngine.addMoney(15000);
							overRegister=false;
                		}
                		else
                			GameEngine.addMoney(1000);	
                	}
                    hasSend_NUM = 0;
                    SEND_NUMS = 1;
                    trueSend = false;
                    ReadRS(true);
                    GameEngine.saveOrLoadRecord(true);
                    return;
                }
                // A series with messages left keeps state 200; with isFromMenu false, paintSending
                // offers the next message.
                break;
            case 1 : // user said No

                state = 1;
                trueSend = false;
                return;
            
            case 2 :
                // trueSend stays false here, so sending is retried only from the failure screen's
                // button.
                state = 2;
                break;
        }
    }

    static void paintSending(Graphics g) {
        g.setClip(0, 0, screenWidth_, screenHeight_);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth_, screenHeight_);
        switch (state) {
            case 0 :
                drawText(
                    g,
                    isSending,
                    screenWidth_ >> 1, 
                    screenHeight_ >> 1,
                    3);
                // The thread starts only on a frame where trueSend is set; later frames in state 0
                // just show the sending text until run() changes state.
                if (trueSend) {
                    new Thread(new SmsPurchase()).start();
                    trueSend = false;
                }
                break;
            case 1 :
                drawText(g, failTitle, screenWidth_ >> 1, screenHeight_ >> 1, 3);
                drawButtons(g, null, btExit);
                if (GameEngine.keyStates[13] < 0) {
                	GameEngine.setScene(-1);
                }
				break;
            case 2 :
                drawText(g, netConnectFaile, screenWidth_ >> 1, screenHeight_ >> 1, 3);
				drawButtons(g, btContinue, btExit);
                // Retry returns to state 0 with a new request, so the next frame starts another
                // thread.
                if (GameEngine.keyStates[14] < 0) {
                	state = 0;
                    trueSend = true;
                }
                if (GameEngine.keyStates[13] < 0) {
                	GameEngine.setScene(-1);
                }
				break;
            case 200 : 
                // isFromMenu set means the series is finished, so success shows the bonus text
                // (448) or the plain success text with a single confirm.
                if (isFromMenu) { 					 
                	if(bonusPurchased)
                	{
                		drawText(g,GameEngine.getText(448),screenWidth_ >> 1, screenHeight_ >> 1, 3);
                	}
                	else
                	{
                		drawText( g, successMessage, screenWidth_ >> 1, screenHeight_ >> 1, 3);
                	}			
                    drawButtons(g, btConfirm, null);
                } else {
                    drawText(g, GameEngine.getText(444), screenWidth_ >> 1, screenHeight_ >> 1, 3);
                    drawButtons(g, btConfirm, btExit);
                }

                if (GameEngine.keyStates[14] < 0) {
                    // Otherwise more messages are needed: confirm starts the next one, and exit
                    // resets and saves the game before scene -1.
                    if (!isFromMenu) {                        
                        trueSend = true;
                        state = 0;
                    } else {
                    	if(bonusPurchased)
                    	{
                    		bonusPurchased = false;
                    		
                    		if(GameEngine.bossAlive)
                    		{                    		
                    			GameEngine.dirtyFlags |= 255;
                    			GameEngine.soundOn = true;
                    		}
                    	}                        
                        GameEngine.setScene(g_ScreenID);                         
                    }
                }
                if (GameEngine.keyStates[13] < 0 && !isFromMenu) {
                	GameEngine.resetGame();
                    GameEngine.saveOrLoadRecord(true);
                    GameEngine.setScene(-1);
                }
                break;
        }
    }
    /**
    * Debug description of the purchase state
    */
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(getClass().getName());
        // isFromMenu is printed under the label isRegister, and the cheatModle line is always
        // false.
        sb.append("[\n time = ");
        sb.append(time);
        sb.append("\n isRegister = ");
        sb.append(isFromMenu);
        sb.append("\n playtimes = ");
        sb.append(playTimes);
        sb.append("\n cheatModle = ");
        sb.append(false);
        sb.append("\n SMS_URL = ");
        sb.append(SMS_URL);
        sb.append("\n messageText = ");
        sb.append(messageText);
        sb.append("\n game_prices = ");
        sb.append(game_prices);
        sb.append("\n prices_per_sms = ");
        sb.append(prices_per_sms);
        sb.append("\n send_nums = ");
        sb.append(SEND_NUMS);
        sb.append("\n has sended num = ");
        sb.append(hasSend_NUM);
        sb.append("\n]");
        return sb.toString();
    }
}
