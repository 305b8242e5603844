import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
    static int screenState;

    static int menuChoice;

    static boolean fullRepaint;

    static Actor[] sprites;

    static Animation[] animations;

    static Animation[][] animationSets;

    static byte[][] levelBytes;

    static byte[][] scriptBytes;

    static GameData[] units;

    static Animation[] panels;

    static int cursorX;

    static int cursorY;

    static int screenId;

    static int subState;

    static int previousScreenId=-1;

    private static int returnState=-1;

    static int offsetX;

    static int offsetY;

    static int offsetZ;

    private static int lastKey=-1;

    private static int activeKey=-1;

    private static int inputMode=0;

    private static boolean isSpecial=false;

    static int currentLevel=0;

    static int frameNo;

    static Animation font;

    private static int[] menuCursor=new int[6];

    private static boolean targetReached;

    private static boolean inputLocked;

    private static int savedMusic;

    private static int menuOffset;

    static boolean dataReady;

    static int dirtyMask;

    static Graphics graphics;

    static byte[] keyState;

    static long tickCount;

    private static boolean firePressed;

    private static int selectedCard;

    private static int minigameStep;

    private static int chips;

    private static int bet;

    private static boolean shootingActive;

    private static boolean clearKeysPending;

    private static byte[] handCards;

    private static byte[][] deckCards;

    private static byte[] handA;

    private static byte[] dealerHand;

    private static int cursorMode;

    private static int cursorLayer;

    private static byte[] cardRowA;

    private static byte[] cardRowB;

    private static byte[] cardRowC;

    private static byte[] currentDeck;

    private static boolean aggressive;

    private static GameData dealer;

    private static Actor dealerSprite;

    private static int betAmount;

    private static int difficulty;

    private static boolean doubled;

    private static long nextChoiceTime;

    private static byte choiceIndex;

    private static boolean choiceSeen;

    private static boolean createdTable;

    private static boolean allowDouble;

    private static byte betType;

    private static short limitValue;

    private static short slideY;

    private static int dealerSpriteFlags;

    private static int[] rankTable;

    private static int[] targetSlots;

    private static Actor[] projectiles;

    private static int projectileCount;

    private static int[] spawnPoints;

    private static byte[] slotHit;

    private static int activeTargets;

    private static byte[] savedSwitches;

    private static int shotsLeft;

    private static int hitCount;

    private static int pendingLevel;

    private static boolean roundOver;

    private static int score;

    private static int savedPlayerAction;

    private static int savedPlayerStat8;

    private static int savedPlayerStat13;

    private static int specialCooldown;

    private static long endRoundTime;

    private static long nextSpawnTick;

    private static int moveRightRoom;

    private static int moveLeftRoom;

    private static int[] savedPositions;

    private static void focusOnEntity(GameData gameData)
    {
        // The entity's position in screen coordinates, used for trigger and nearest-point lookups.
        int[] screenPos=new int[2];
        World.toScreen(gameData.position[0],gameData.position[1],screenPos);
        short[] point=null;
        // On screen 1 the stored point becomes the focus; the saved return state is used once and
        // then cleared.
        if(screenId==1)
        {
            World.focusX=lastKey;
            World.focusY=activeKey;
            if(dataReady)
                subState=16;
            else
            {
                // With no saved state this falls back to 0, and command 8 is sent with the last
                // selected point.
                subState = (returnState == -1) ? 0 : returnState;
                dispatchCommand(8,selectedCard,-1);
            }
            returnState=-1;
            return;
        }
        if(screenId==22) return;
        int i=World.findTrigger(screenPos);
        selectedCard=-1;
        // Without free look, a forced point or a trigger under the entity, nothing is selected and
        // selectedCard stays -1.
        if(!World.freeLook&&World.forcedPoint<0&&i==-1)
            return;
        // A forced point takes priority over the nearest point.
        selectedCard=World.forcedPoint>=0?World.forcedPoint:World.findNearestPoint(screenPos);
        // Only a point whose coordinates differ from the stored pair switches state, so selecting
        // the same point again does not re-enter sub-state 1.
        if(selectedCard!=-1&&((point=World.points[selectedCard])[2]!=lastKey||point[3]!=activeKey))
        {
            lastKey=point[2];
            activeKey=point[3];
            if(screenState!=20)
            {
                // Except on screen state 20, the current screen is remembered so the later
                // screen-1 pass can return to it.
                returnState=screenId;
                subState=1;
                World.caption=null;
                dirtyMask|=16;
                dirtyMask|=2;
            }

        }
        if(World.freeLook)
        {
            // Moves the highlight far off-screen.
            World.highlightX=-10000;
            World.highlightY=-10000;
            if(point!=null)
            {
                lastKey=point[2];
                activeKey=point[3];
                // This one point on level 5 gets its focus scaled by 4/5 and moved down 30:
                // (68,216) gives (54,202).
                if(currentLevel==5&&lastKey==68&&activeKey==216)
                {
                    World.focusX=((lastKey<<2)/5);
                    World.focusY=(((activeKey<<2)/5)+30);
                }
                else
                {
                    World.focusX=lastKey;
                    World.focusY=activeKey;
                }

            }
            else
            {
                // With no point, the stored coordinates are cleared so the next selected point
                // always counts as new.
                activeKey=-1;
                lastKey=-1;
            }

            if(screenId==0)
                World.render(graphics,true,true);
        }
    }


    // Moves the next card of the deck into the first free slot; the deck's last byte is its draw index.
    private static boolean refillDeck(byte[] src,byte[] dest)
    {
        for(int i=0;i<src.length;i++)
            if(src[i]==-1)
            {
                // Draws the card at the deck's draw index, then advances that index.
                src[i]=dest[dest[dest.length-1]++];
                // True when the filled slot was not the last one; a hand with no free slot returns
                // false and draws nothing.
                return i+1<src.length;
            }
        return false;
    }


    private static int countDealt(byte[] hand)
    {
        int n=0;
        // Counting stops at the first empty slot (-1).
        for(int i=0;i<hand.length;i++)
        {
            if(hand[i]==-1)
                break;
            n++;
        }
        return n;
    }


    private static void drawCardAt(int card,int x,int y)
    {
        panels[5].drawFrame(graphics,card,0,x,y,0,0,0);
    }

    private static void drawCardBack(int x,int y)
    {
        panels[5].drawFrame(graphics,52,0,x,y,0,0,0);
    }

    private static void drawEmptySlot(int x,int y)
    {
        panels[5].drawFrame(graphics,53,0,66,88,0,0,0);
    }

    private static int getHandCard(int index)
    {
        if(handCards[index]==-1)
            return -1;
        // Masking gives 0..255 for every value except the -1 sentinel.
        return handCards[index]&0xff;
    }


    private static void clearHandCards()
    {
        for(int i=0;i<5;i++)
            handCards[i]=-1;
    }


    private static void dealToSeat(int seatIdx)
    {
        int card;
        if((card=getHandCard(seatIdx))!=-1)
            beginScene(card,0);
    }


    public static void beginBetting()
    {
        Animation.freeAll();
        GloftLVNI.openPack("/18");
        loadSprite(5,panels,5,true,true,1,true);
        GloftLVNI.closePack();
        bet=World.getStake();
        chips=0;
        byte[] d=deckCards[0];
        // The first 52 bytes get cards 0..51 in order; the draw index in the last byte is not
        // touched here.
        for(int i=0;i<52;i++)
            d[i]=(byte)i;
        minigameStep=0;
        subState=89;
    }


    private static void drawHand(byte[] hand,int x,int y,int showFirstN)
    {
        int n;
        for(n=0;n<hand.length;n++)
            if(hand[n]==-1)
                break;
        // Centres n cards 18 wide with 10 between them on x=66; for n=3, (54+20)/2=37, so the
        // first card is at 29 and each next one 28 further.
        int spr=((66-((n*18+(n-1)*10)/2)));
        int fNX=0;
        // The first showFirstN cards are drawn face down.
        for(;fNX<showFirstN;fNX++)
        {
            drawCardBack(spr,y);
            spr+=28;
        }
        for(;fNX<n;fNX++)
        {
            drawCardAt(hand[fNX],spr,y);
            spr+=28;
        }
    }


    private static void clearTable()
    {
        GameData.eventCount=0;
        byte[] deck;
        (deck=deckCards[cursorMode])[deck.length-1]=0;
        (deck=deckCards[cursorLayer])[deck.length-1]=0;
        panels[5]=null;
        subState=5;
        // An event is queued only when the net chip result is positive.
        if(chips>0)
            GameData.addEvent(35,chips,-1,-1,-1,-1);
        graphics.setColor(0);
        graphics.fillRect(0,10,96,10);
    }


    private static void settleRound()
    {
        int playerTotal=handValue(handA);
        int dealerTotal=handValue(dealerHand);
        // A bust player gets a push if the dealer also busts, otherwise a loss.
        if(playerTotal>21)
        {
            minigameStep=(dealerTotal>21)?6:4;
        }
        else if(playerTotal==21&&countDealt(handA)==2)
        {
            // A two-card 21 wins with step 5 unless the dealer also has a two-card 21, which is a
            // push.
            minigameStep=(dealerTotal==21&&countDealt(dealerHand)==2)?6:5;
        }
        else if(dealerTotal>21)
        {
            minigameStep=3;
        }
        else if(playerTotal>dealerTotal)
        {
            minigameStep=3;
        }
        else if(playerTotal==dealerTotal)
        {
            // Equal totals push, except that a dealer two-card 21 beats a player 21 made with more
            // cards.
            if(dealerTotal==21&&countDealt(dealerHand)==2)
                minigameStep=4;
            else
                minigameStep=6;
        }
        else
        {
            minigameStep=4;
        }
        // Result codes: 3 win, 4 loss, 5 two-card 21, 6 push; bIdx is the multiple of bet passed
        // on (-1, 1, 2 or 0).
        int bIdx=0;
        switch(minigameStep)
        {
            case 4:
                chips--;
                bIdx=-1;
                break;
            case 3:
                chips+=2;
                bIdx=1;
                break;
            case 6:
                bIdx=0;
                break;
            case 5:
                chips+=3;
                bIdx=2;
                break;
            default:
                break;
        }
        setScrollSpeed(bet*bIdx,false,false);
    }


    // Face cards count 10; aces count 11 and drop to 1 while the hand is over 21.
    private static int handValue(byte[] hand)
    {
        int sum=0;
        int aces=0;
        for(int i=0;i<hand.length;i++)
        {
            if(hand[i]==-1)
                break;
            // Card values 0..51 give ranks 0..12; rank 0 is the ace and ranks 10..12 are folded to
            // 9 so they add 10.
            int rank=hand[i]%13;
            if((rank=(rank>=10&&rank<=12)?9:rank)+1==1)
            {
                aces++;
                rank=10;
            }
            sum+=rank+1;
        }
        // Each ace can drop 10 once, only while the sum is over 21: ace, ace gives 22 then 12, and
        // stays 12.
        while(aces>0)
        {
            if(sum>21)
                sum-=10;
            aces--;
        }
        return sum;
    }

    public static void initTable()
    {
        Animation.freeAll();
        GloftLVNI.openPack("/18");
        loadSprite(5,panels,5,true,true,1,true);
        GloftLVNI.closePack();
        // Hand slots 2, 3 and 4 hold the dealer entity, bet type and difficulty; -1 means not
        // given.
        int dealerType=getHandCard(2);
        betType=(byte)getHandCard(3);
        betAmount=-1;
        createdTable=false;
        if(dealerType==-1)
        {
            dealer=null;
            dealerSprite=null;
            // With no dealer given, an existing point of kind 42 with type 74 supplies it.
            for(int i=World.firstPoint;i<=World.lastPoint;i++)
            {
                short spr2;
                if((spr2=World.points[i][0])==42
                        &&World.points[i][5]==74)
                {
                    dealer=World.getEntity(World.points[i][1]);
                    dealerSprite=sprites[dealer.flags[5]&0xff];
                    betAmount=dealerSprite.animation;
                    break;
                }

            }
            if(dealer==null)
            {
                createdTable=true;
                // A new dealer takes the first empty unit slot from 28 upward; createdTable
                // records that it was made here.
                int i=28;
                while(i<units.length&&units[i]!=null)
                    i++;
                sprites[i]=new Actor(animations[0],0,0,null);
                dealer=new GameData(-1,i,74,false,true);
                units[i]=dealer;
                dealerSprite=sprites[dealer.flags[6]];
            }
        }
        else
        {
            dealer=World.getEntity(dealerType);
            dealerSprite=sprites[dealer.flags[5]&0xff];
            betAmount=dealerSprite.animation;
        }
        dealerSpriteFlags=dealerSprite.flags;
        // Doubling is allowed only when no bet type was given.
        allowDouble=betType==-1;
        if(betType==0)
        {
            limitValue=600;
            slideY =(short)300;
        }
        if((difficulty=getHandCard(4))==-1)
            difficulty= GloftLVNI.random(0,rankTable.length);
        dealerSprite.setAnimation(0,false);
        doubled=true;
        minigameStep=0;
        subState=97;
    }


    private static void shuffleDeck()
    {
        doubled=true;
        // All three rows are emptied before dealing so refillDeck fills them from slot 0.
        for(int i=0;i<cardRowA.length;i++)
        {
            cardRowB[i]=-1;
            cardRowA[i]=cardRowB[i];
        }
        for(int i=0;i<cardRowC.length;i++)
            cardRowC[i]=-1;
        int deckIdx= GloftLVNI.random(3,deckCards.length);
        byte[] a2=deckCards[deckIdx];
        currentDeck=a2;
        // Drawing starts from the first card of the chosen deck.
        a2[a2.length-1]=0;
        int roll;
        if((roll= GloftLVNI.random(0,100))<=100)
        {
            refillDeck(cardRowA,currentDeck);
            refillDeck(cardRowA,currentDeck);
            refillDeck(cardRowB,currentDeck);
            refillDeck(cardRowB,currentDeck);
            aggressive=true;
        }
        else
        {
            refillDeck(cardRowB,currentDeck);
            refillDeck(cardRowB,currentDeck);
            refillDeck(cardRowA,currentDeck);
            refillDeck(cardRowA,currentDeck);
            aggressive=false;
        }
        refillDeck(cardRowC,currentDeck);
        refillDeck(cardRowC,currentDeck);
        refillDeck(cardRowC,currentDeck);
        refillDeck(cardRowC,currentDeck);
        refillDeck(cardRowC,currentDeck);
        // The first choice is due 2000 to 4000 after the start of the round.
        nextChoiceTime= GloftLVNI.random(2000,4000);
        choiceSeen=false;
        choiceIndex=0;
        clearKeys();
    }


    private static void drawHandPartial(byte[] hand,int x,int y,int hiddenFrom)
    {
        int n;
        for(n=0;n<hand.length;n++)
            if(hand[n]==-1)
                break;
        int fNX=((66-((n*18+(n-1)*10)/2)));
        // The last hiddenFrom cards are drawn face down: with 3 cards and hiddenFrom 1, only the
        // third is hidden.
        final int bs = n - hiddenFrom;
        for(int i=0;i<n;i++)
        {
            if(i>=bs)
                drawCardBack(fNX,y);
            else
                drawCardAt(hand[i],fNX,y);
            fNX+=28;
        }
    }


    static void enterLevel(int levelId)
    {
        pendingLevel=levelId;
        savedPositions=null;
        // First pass counts the placed units, second pass stores and hides them.
        for(int pass=0;pass<2;pass++)
        {
            int cnt=0;
            int idx=0;
            for(int i=1;i<units.length;i++)
            {
                GameData gd;
                // Unit 0 is skipped; only units with non-negative coordinates are saved.
                if((gd=units[i])!=null&&gd.position[0]>=0&&gd.position[1]>=0)
                {
                    if(savedPositions!=null)
                    {
                        // Four ints per unit: unit index, x, y and flags[20].
                        savedPositions[idx]=i;
                        savedPositions[idx+1]=gd.position[0];
                        savedPositions[idx+2]=gd.position[1];
                        savedPositions[idx+3]=gd.flags[20];
                        // Each saved unit is moved to (0,0) with flags[20] cleared;
                        // restoreEntities puts both back.
                        gd.setPosition(0,0);
                        gd.flags[20]=0;
                    }
                    cnt++;
                    idx+=4;
                }
            }
            if(savedPositions==null)
            savedPositions=new int[cnt*4];
        }
        // The switches are copied so restoreLevel can undo any change made during the round.
        savedSwitches=new byte[GameData.switches.length];
        System.arraycopy(GameData.switches,0,savedSwitches,0,GameData.switches.length);
        projectiles=new Actor[2];
        projectileCount=0;
        targetSlots=new int[4];
        activeTargets=0;
        int[] arr=null;
        // Same two-pass count-then-fill as above, collecting points of kind 63, 64 or 65 as spawn
        // points.
        for(int pass=0;pass<2;pass++)
        {
            int count=0;
            for(int i=World.firstPoint;i<=World.lastPoint;i++)
            {
                short nt;
                if((nt=World.points[i][5])==64
                        ||nt==63
                        ||nt==65)
                {
                    if(arr!=null)
                        arr[count]=i;
                    count++;
                }
            }
            if(arr==null)
            arr=new int[count];
        }
        spawnPoints=arr;
        GameData gameData=units[0];
        // These three player attributes are overwritten for the round and restored by
        // restoreLevel.
        savedPlayerAction=gameData.attributes[55];
        savedPlayerStat8=gameData.attributes[8];
        savedPlayerStat13=gameData.attributes[13];
        gameData.attributes[8]=184;
        gameData.attributes[13]=1;
        GameData.setPlayerControl(false);
        if(gameData.attributes[0]==0)
            gameData.setAction(33);
        else
            gameData.setAction(34);
        spawnTarget();
        slotHit=new byte[4];
        sprites[0].setAnimation(0,false);
        subState=91;
        // 15 shots per round; the status line shows hits out of 15.
        shotsLeft=15;
        hitCount=0;
        score=0;
        specialCooldown=0;
        roundOver=false;
        shootingActive=true;
        endRoundTime=0L;
        inputMode=-1;
    }


    private static void paintScene(Graphics g)
    {
        // The end of a round is handled at the start of the next call: restore everything, then
        // send the score with message 42.
        if(roundOver)
        {
            inputMode=0;
            restoreLevel();
            restoreEntities();
            subState=0;
            units[0].sendMessage(42,score);
            if(pendingLevel!=-1)
            {
                requestLevel(pendingLevel);
                pendingLevel=-1;
            }
            return;
        }
        Actor actor=sprites[0];
        GameData gameData=units[0];
        if(clearKeysPending)
        {
            clearKeysPending=false;
            clearKeys();
        }
        g.setClip(0,0,132,176);
        g.setColor(0);
        g.fillRect(0,11,132,20);
        String info= GloftLVNI.getText(1121)+" "+shotsLeft+" "+GloftLVNI.getText(1122)+"  "+hitCount+"/"+15;
        String scoreStr= GloftLVNI.getText(1123)+" "+score;
        String res;
        if((res= GloftLVNI.getText(1124))!=null)
            scoreStr=scoreStr+res;
        font.drawString(g,info,66,13,17,0);
        font.drawString(g,scoreStr,66,23,17,0);
        // Targets whose flags[20] is 0 or whose flags[18] is negative are removed before new ones
        // spawn.
        for(int i=0;i<targetSlots.length;i++)
        {
            int unitIdx;
            GameData gd;
            if((unitIdx=targetSlots[i])!=0)
                if((gd=units[unitIdx]).flags[20]==0||gd.flags[18]<0)
                    removeTarget(i);
        }
        if(shotsLeft>0&&tickCount>=nextSpawnTick&&activeTargets<4)
            spawnTarget();
        // Animation 25 is the firing pose; the shot leaves only when it finishes.
        if(actor.animation==25)
        {
            if(actor.isAnimationFinished())
            {
                fireProjectile();
                actor.setAnimation(0,false);
            }

        }
        else if((keyState[1]>0||keyState[8]>0||keyState[4]>0)&&moveLeftRoom>0)
        {
            gameData.walk(0,-648,6,0);
            moveLeftRoom--;
            moveRightRoom++;
        }
        else if((keyState[3]>0||keyState[9]>0||keyState[2]>0)&&moveRightRoom>0)
        {
            gameData.walk(0,648,110,1);
            moveRightRoom--;
            moveLeftRoom++;
        }
        else if(!inputLocked&&firePressed&&projectileCount<2&&shotsLeft>0)
        {
            actor.flags&=-2;
            actor.setAnimation(25,false);
            // The last shot starts a 4-second limit after which the round ends even with targets
            // still up.
            if(--shotsLeft==0)
                endRoundTime=System.currentTimeMillis()+4000L;
            GloftLVNI.playSound(27);
        }
        else
        {
            actor.flags&=-2;
            actor.setAnimation(0,false);
        }
        int[] screenPos=new int[2];
        for(int i=0;i<projectiles.length;i++)
        {
            boolean hit=false;
            Actor shot;
            if((shot=projectiles[i])!=null)
            {
                // Shots move with the world scroll, scaled by 85*28/256 in x and 85*14/256 in y,
                // in 8-bit fixed point.
                shot.x+=((World.scroll[0]*85*28)>>8);
                shot.y+=((World.scroll[1]*85*14)>>8);
                if(shot.isActive())
                {
                    for(int j=0;j<targetSlots.length;j++)
                    {
                        if(slotHit[j]!=1)
                        {
                            int idm;
                            GameData p;
                            if((idm=targetSlots[j])!=0&&(p=units[idm]).flags[20]==1)
                            {
                                World.toScreen(p.position[0],p.position[1],screenPos);
                                // Shot's centre against a 28x28 box around the target.
                                int shotX=(shot.x>>8)-shot.getWidth()/2;
                                int[] bounds=shot.getBounds();
                                int shotY=(shot.y>>8)+((bounds[3]-bounds[1])>>8)/2;
                                // The target box starts 7 left of and 7 above the target's screen
                                // point (20-27).
                                int left=screenPos[0]-7;
                                int top=screenPos[1]+20-27;
                                if(shotX>=left
                                        &&shotX<=left+28
                                        &&shotY>=top
                                        &&shotY<=top+28)
                                {
                                    hit=true;
                                    // Hitting a target of kind 65 wipes the score and ends the
                                    // round.
                                    if(p.attributes[54]==65)
                                    {
                                        score=0;
                                        p.setState(20,1,0);
                                        p.react(41);
                                        beginScene(151,96);
                                        roundOver=true;
                                    }
                                    else
                                    {
                                        // Kind 0 scores 8 and kind 1 scores 5; any other kind
                                        // counts no hit.
                                        if(p.attributes[0]==0)
                                        {
                                            score+=8;
                                            hitCount++;
                                        }
                                        else if(p.attributes[0]==1)
                                        {
                                            score+=5;
                                            hitCount++;
                                        }

                                        if(sprites[p.flags[5]].animation==4)
                                            p.react(101);
                                        else
                                        p.react(102);
                                    }
                                    GloftLVNI.playSound(26);
                                    // Marks the slot so one target cannot score twice.
                                    slotHit[j]=1;
                                }

                            }

                        }

                    }

                    // A shot that hits is removed without being drawn that frame.
                    if(!hit)
                    {
                        shot.update();
                        shot.paint(g);
                    }
                    else
                    {
                        projectiles[i]=null;
                        projectileCount--;
                    }
                }

                else
                {
                    projectiles[i]=null;
                    projectileCount--;
                }
            }

        }
        g.setClip(0,0,132,176);
        // Once the shots are spent, the round ends when no targets remain or the 4-second limit
        // passes.
        if(shotsLeft==0&&(activeTargets==0||System.currentTimeMillis()>endRoundTime))
        {
            if(score>0)
            {
                GameData.showMessage(new StringBuffer().append("!").append(GloftLVNI.getText(1119)).append(score).append(GloftLVNI.getText(1120)).toString());
                GameData.queueEvent(-1,-1,91);
            }
            roundOver=true;
        }
        // This key opens screen 32; music and the previous screen are saved, and keys are cleared
        // on the next frame.
        if(keyState[14]<0)
        {
            previousScreenId=screenId;
            screenId=32;
            menuCursor[0]=0;
            menuOffset=0;
            clearKeysPending=true;
            savedMusic= GloftLVNI.getMusic();
            GloftLVNI.stopMusic();
            fullRepaint=true;
            menuChoice=-1;
        }
    }


    private static void spawnTarget()
    {
        if(shotsLeft==0)
            return;
        // At most one finished target is removed before spawning.
        for(int i=0;i<targetSlots.length;i++)
        {
            int gid;
            GameData gd;
            if((gid=targetSlots[i])!=0&&((gd=units[gid]).flags[20]==0||gd.flags[18]<0))
            {
                removeTarget(i);
                break;
            }
        }
        int pick= GloftLVNI.random(0,spawnPoints.length);
        // A special target (kind 65) is not spawned again for the next five spawns.
        if(specialCooldown>0)
        {
            while(World.points[spawnPoints[pick]][5]==65)
            pick= GloftLVNI.random(0,spawnPoints.length);
            specialCooldown--;
        }

        // A spawn of kind 65 starts the five-spawn cooldown.
        if(World.points[spawnPoints[pick]][5]==65)
            specialCooldown=5;
        // Needs a free slot; paintScene spawns only with fewer than four targets active.
        int k=0;
        while(targetSlots[k]!=0)
            k++;
        int it=World.spawnEntity(spawnPoints[pick],false);
        GameData gameData=units[it];
        gameData.reset(gameData.flags[0],it,true);
        targetSlots[k]=it;
        activeTargets++;
        // The next spawn is 40 to 70 ticks away.
        nextSpawnTick=tickCount+ GloftLVNI.random(40,70);
    }

    private static void fireProjectile()
    {
        Actor actor=sprites[0];
        int i=0;
        while(projectiles[i]!=null) i++;
        (projectiles[i]=new Actor(panels[1],(actor.x>>8)+20,
                (actor.y>>8)-15,null)).setAnimation(83,
                false);
        projectileCount++;
    }


    private static void restoreLevel()
    {
        shootingActive=false;
        for(int i=0;i<targetSlots.length;i++)
            removeTarget(i);
        spawnPoints=null; targetSlots=null; slotHit=null;
        units[0].setAction(savedPlayerAction);
        units[0].attributes[8]=savedPlayerStat8;
        units[0].attributes[13]=savedPlayerStat13;
        GameData.setPlayerControl(true);
        System.arraycopy(savedSwitches,0,GameData.switches,0,GameData.switches.length);
        savedSwitches=null;
    }


    private static void removeTarget(int k)
    {
        // Empty slots are left alone, so activeTargets only drops for a real target.
        if(targetSlots[k]!=0)
        {
            sprites[units[targetSlots[k]].flags[5]]=null;
            units[targetSlots[k]]=null;
            targetSlots[k]=0;
            slotHit[k]=0;
            activeTargets--;
        }
    }

    private static void restoreEntities()
    {
        for(int i=0;i<savedPositions.length;i+=4)
        {
            GameData gameData;
            (gameData=units[savedPositions[i]]).setPosition(savedPositions[i+1],
                    savedPositions[i+2]);
            gameData.flags[20]=(byte)savedPositions[i+3];
        }
        savedPositions=null;
    }


    private static void requestLevel(int levelId)
    {
        // Any open scene is finished before the level is switched.
        if(dataReady)
            finishScene();
        currentLevel=levelId;
        frameNo=0;
        screenId=22;
        targetReached=true;
        subState=-1;
        screenState=7;
        isSpecial=false;
    }

}
