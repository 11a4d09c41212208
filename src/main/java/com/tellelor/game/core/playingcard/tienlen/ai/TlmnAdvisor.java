/*
 * Suggests which further cards to pick against the last fired combination. The public suggest
 * converts client card ids to TienLenCard objects through CardUtil, runs the private search, and
 * maps the chosen cards back to client ids. The private search groups all known cards by rank,
 * classifies the fired group with Util.determineFireType, and dispatches to searchPair or
 * searchSequence with the highest fired card to beat. When nothing is fired, searchLongestBand
 * tries the largest shapes first. Any combination found must contain every card of
 * myRemainingCards, and validateResult strips those cards, so only the cards to add are returned.
 */
package com.tellelor.game.core.playingcard.tienlen.ai;

import com.tellelor.game.core.pc.PCAdvisor;
import com.tellelor.game.core.playingcard.CardUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TlmnAdvisor implements PCAdvisor {
  @SuppressWarnings("unchecked")
  @Override
  public List<Byte> suggest(Object lastFiredCards, List<Byte> myRemainingCards, List<Byte> otherCards) {
    // Null means no suggestion; it is also returned when otherCards is empty, even if
    // myRemainingCards alone could form something.
    if(myRemainingCards ==null || otherCards ==null) {
      return null;
    }
    if(otherCards.isEmpty()) {
      return null;
    }
    
    // lastFiredCards must be a list of client card ids, as GameTable.getAdvisorData builds it;
    // null counts as nothing fired.
    List<Byte> lastFired = (List<Byte>) lastFiredCards;
    
    final int firedSize = lastFired!=null? lastFired.size():0;
    final ArrayList<TienLenCard> fired = new ArrayList<TienLenCard>(firedSize);
    final ArrayList<TienLenCard> myRemaining = new ArrayList<TienLenCard>(myRemainingCards.size());
    final ArrayList<TienLenCard> others = new ArrayList<TienLenCard>(otherCards.size());
    
    TienLenCard qvmnCard = null;
    if(lastFired!=null) {
      for(byte clientId: lastFired) {
        // Each client id becomes the server id that TienLenCard.create takes; the reverse map is
        // applied to the result at the end.
        byte serverId = CardUtil.svrIdById.get(clientId);
        qvmnCard = TienLenCard.create(serverId);
        fired.add(qvmnCard);
      }
    }
    
    for(byte clientId: myRemainingCards) {
      byte serverId = CardUtil.svrIdById.get(clientId);
      qvmnCard = TienLenCard.create(serverId);
      myRemaining.add(qvmnCard);
    }
    
    for(byte clientId: otherCards) {
      byte serverId = CardUtil.svrIdById.get(clientId);
      qvmnCard = TienLenCard.create(serverId);
      others.add(qvmnCard);
    }
    
    List<TienLenCard> suggest = this.suggest(fired, myRemaining, others);
    if(suggest == null) {
      return null;
    }
    
    List<Byte> clientCards = new ArrayList<Byte>(suggest.size());
    for(final TienLenCard card : suggest) {
      // Each chosen card goes back through its encoded server id, so the caller gets ids in the
      // same numbering it passed in.
      clientCards.add(CardUtil.idBySvrId.get(card.getEncoded()));
    }
    
    return clientCards;
  }

  private List<TienLenCard> suggest(ArrayList<TienLenCard> fired, ArrayList<TienLenCard> myRemaining, ArrayList<TienLenCard> others) {
    // With nothing fired and nothing in myRemaining there is no anchor for a search.
    if(myRemaining.isEmpty() && fired.isEmpty()) {
      return null;
    }
    
    // Both lists end up highest first: the Util checks need descending order, fired.get(0) becomes
    // the card to beat, and myRemaining.get(0) is the highest card that must be kept.
    Collections.sort(fired);
    Collections.reverse(fired);
    
    Collections.sort(myRemaining);
    Collections.reverse(myRemaining);
    
    final ArrayList<TienLenCard> all = new ArrayList<TienLenCard>(myRemaining.size()+others.size());
    all.addAll(myRemaining);
    all.addAll(others);
    // Ascending compareValue keeps each rank's cards adjacent and in suit order, which lets the
    // single pass below open one list per rank.
    Collections.sort(all);
    // group all cards by evaluate value
    Map<Byte, List<TienLenCard>> ranks = new HashMap<Byte, List<TienLenCard>>();
    List<TienLenCard> rank=null;
    // -1 matches no rank in 3..15, so the first card always opens a new list.
    byte lastValue = -1;
    for(TienLenCard card: all) {
      if(lastValue != card.getEvaluateValue()) {
        rank = new LinkedList<TienLenCard>();
        lastValue = (byte) card.getEvaluateValue();
        ranks.put(lastValue, rank);
      }
      rank.add(card);
    }
    
    // Nothing fired means a lead, so no card has to be beaten.
    if(fired.isEmpty()) {
      return searchLongestBand(myRemaining, ranks);
    }

    
    // Multi-sequence and same-suit rules are both off when classifying the fired cards.
    int fireType = Util.determineFireType(fired, false, false);
    TienLenCard firstFired = fired.get(0);
    List<TienLenCard> result = null;
    // Each case first looks for the same shape above firstFired; the cases for a fired 2, a pair
    // of 2s, three consecutive pairs and four of a kind then fall back to four of a kind and to
    // runs of five or four pairs, searched with no card to beat.
    switch (fireType) {
      case Util.FIRE_SINGLE_CARD:{
        // A single is searched only when myRemaining is empty; otherwise only the fallbacks for a
        // fired 2 can produce a result.
        if(myRemaining.isEmpty()) {
          result = searchPair(Util.FIRE_SINGLE_CARD, firstFired, myRemaining, ranks);
        }
        if(result == null && firstFired.getValue()==2) {
          result = searchSequence(Util.FIRE_DOUBLE_PAIR, 3, null, myRemaining, ranks);
          if(result == null) {
            result = searchPair(4, null, myRemaining, ranks);
          }
          if(result == null) {
            result = searchSequence(Util.FIRE_DOUBLE_PAIR, 5, null, myRemaining, ranks);
          }
          if(result == null) {
            result = searchSequence(Util.FIRE_DOUBLE_PAIR, 4, null, myRemaining, ranks);
          }
        }
      }break;
      case Util.FIRE_DOUBLE_PAIR:{
        result = searchPair(Util.FIRE_DOUBLE_PAIR, firstFired, myRemaining, ranks);
        if(result == null && firstFired.getValue()==2) {
          result = searchPair(4, null, myRemaining, ranks);
          if(result == null) {
            result = searchSequence(Util.FIRE_DOUBLE_PAIR, 5, null, myRemaining, ranks);
          }
          if(result == null) {
            result = searchSequence(Util.FIRE_DOUBLE_PAIR, 4, null, myRemaining, ranks);
          }
        }
      }break;
      case Util.FIRE_TRIPLE_PAIR:{
        result = searchPair(Util.FIRE_TRIPLE_PAIR, firstFired, myRemaining, ranks);
      }break;
      case Util.FIRE_SEQUENCE_PAIR: {
        result = searchSequence(Util.FIRE_DOUBLE_PAIR, 3, firstFired, myRemaining, ranks);
        if(result == null) {
          result = searchPair(4, null, myRemaining, ranks);
        }
        if(result == null) {
          result = searchSequence(Util.FIRE_DOUBLE_PAIR, 5, null, myRemaining, ranks);
        }
        if(result == null) {
          result = searchSequence(Util.FIRE_DOUBLE_PAIR, 4, null, myRemaining, ranks);
        }
      }break;
      case Util.FIRE_SUPER_SEQUENCE_PAIR:{
        // fired.size()/2 is the number of fired pairs; e.g. 8 fired cards first try any run of 5
        // pairs, then a run of 4 pairs that has a card above firstFired.
        result = searchSequence(Util.FIRE_DOUBLE_PAIR, fired.size()/Util.FIRE_DOUBLE_PAIR+1, null, myRemaining, ranks);
        if(result==null) {
          result = searchSequence(Util.FIRE_DOUBLE_PAIR, fired.size()/Util.FIRE_DOUBLE_PAIR, firstFired, myRemaining, ranks);
        }
      }break;
      case Util.FIRE_QUAD_PAIR:{
        result = searchPair(4, firstFired, myRemaining, ranks);
        if(result == null) {
          result = searchSequence(Util.FIRE_DOUBLE_PAIR, 5, null, myRemaining, ranks);
        }
        if(result == null) {
          result = searchSequence(Util.FIRE_DOUBLE_PAIR, 4, null, myRemaining, ranks);
        }
      }break;
      // A single-card run must match the fired length exactly.
      case Util.FIRE_SEQUENCE:{
        result = searchSequence(Util.FIRE_SINGLE_CARD, fired.size(), firstFired, myRemaining, ranks);
      }break;
      // Only FIRE_UNKNOWN reaches here, leaving result null.
      default:
        break;
    }
    
    return result;
  }

  /**
   * Lead search in falling size: a run of five pairs, four of a kind, runs of five to three pairs,
   * a triple, a pair, then single-card runs from 12 ranks down to 3; a lone single is never
   * proposed, so null comes back when none of these fits around myRemaining.
   */
  private List<TienLenCard> searchLongestBand(ArrayList<TienLenCard> myRemaining, Map<Byte, List<TienLenCard>> ranks) {
    List<TienLenCard> result = null;
    
    result = searchSequence(Util.FIRE_DOUBLE_PAIR, 5, null, myRemaining, ranks);
    if(result == null) {
      result = searchPair(4, null, myRemaining, ranks);
    }
    for(int numberOfRank = 5; numberOfRank >=3; numberOfRank--) {
      if(result !=null) {
        break;
      }
      result = searchSequence(Util.FIRE_DOUBLE_PAIR, numberOfRank, null, myRemaining, ranks);
    }
    if(result == null) {
      result = searchPair(Util.FIRE_TRIPLE_PAIR, null, myRemaining, ranks);
    }
    if(result == null) {
      result = searchPair(Util.FIRE_DOUBLE_PAIR, null, myRemaining, ranks);
    }
    // 12 is the longest possible run, ranks 3 to 14, because searchSequence never lets a run reach
    // rank 15.
    for(int numberOfRank = 12; numberOfRank >=3; numberOfRank--) {
      if(result !=null) {
        break;
      }
      result = searchSequence(Util.FIRE_SINGLE_CARD, numberOfRank, null, myRemaining, ranks);
    }
    
    return result;
  }

  /**
   * Looks for requiredRanks consecutive ranks, each holding itemsPerRank cards, that contain all
   * of myRemaining and include a card above topPriorityCard; returns the extra cards or null.
   */
  private List<TienLenCard> searchSequence(int itemsPerRank, int requiredRanks, TienLenCard topPriorityCard, ArrayList<TienLenCard> myRemaining, Map<Byte, List<TienLenCard>> ranks) {
    final int requiredRemainingSize = requiredRanks * itemsPerRank;
    // myRemaining must be strictly smaller than the run, so at least one card is left to suggest.
    if(myRemaining.size() >=requiredRemainingSize) {
      return null;
    }
    
    byte firstValue = topPriorityCard ==null?3:(byte) topPriorityCard.getEvaluateValue();
    
    byte from = 3;
    byte to;
    if(myRemaining.isEmpty()) {
      // The run's top rank, to + requiredRanks - 1, is capped at 14, so a 2 never joins a run;
      // e.g. 3 ranks start at most at 12, covering 12, 13 and 14.
      to = (byte) (14-requiredRanks +1);
    }else {
      byte remainingValue = (byte) myRemaining.get(0).getEvaluateValue();
      // myRemaining.get(0) is the highest kept card; if it sits more than requiredRanks below the
      // card to beat, the search ends at once.
      if(remainingValue < firstValue - requiredRanks) {
        return null;
      }
      // Starts are limited so the window holds the highest kept card; e.g. highest 9 with 3 ranks
      // gives starts 7 to 9, covering ranks 7 to 11, and a kept card outside 7..11 ends the
      // search.
      from = (byte) Math.max(remainingValue-requiredRanks+1, 3);
      to = (byte) Math.min(remainingValue, 14-requiredRanks +1);
      
      for (TienLenCard remaining : myRemaining) {
        if (remaining.getEvaluateValue() < from || remaining.getEvaluateValue() >= (to + requiredRanks)) {
          return null;
        }
      }
    }
    
    // A start is valid only when every rank in its window has at least itemsPerRank cards.
    boolean validStart = false;
    for(byte startValue = from; startValue<=to; startValue++) {
      //check compatible
      for(int rank = 0; rank <requiredRanks; rank++) {
        byte rankValue = (byte) (startValue+rank);
        List<TienLenCard> rankCards = ranks.get(rankValue);
        
        if(rankCards!=null && rankCards.size()>=itemsPerRank) {
          validStart = true;
        }else {
          validStart = false;
          break;
        }
      }
      
      if(validStart) {
        //yes we found one,  starting card=startValue
        List<TienLenCard> result = new ArrayList<TienLenCard>(requiredRemainingSize);
        result.addAll(myRemaining);
        // Counts the kept cards lying in the window, at most itemsPerRank per rank; if any are
        // left over, this start cannot hold them all and the next start is tried.
        int remainingAvaiable = myRemaining.size();
        for(int rank=0; rank <requiredRanks; rank++) {
          byte rankValue = (byte) (startValue+rank);
          List<TienLenCard> candidates = ranks.get(rankValue);
          int itemsInCurrentRankAvaiable = itemsPerRank;
          Iterator<TienLenCard> iter = candidates.iterator();
          while(iter.hasNext()) {
            TienLenCard card = iter.next();
            if(result.contains(card)) {
              remainingAvaiable--;
              itemsInCurrentRankAvaiable--;
            }
            if(itemsInCurrentRankAvaiable <=0) {
              break;
            }
          }
        }
        if(remainingAvaiable <=0) {
          
          for(int rank=0; rank <requiredRanks; rank++) {
            byte rankValue = (byte) (startValue+rank);
            List<TienLenCard> candidates = ranks.get(rankValue);
            
            //check required
            int itemsInCurrentRankNeed = itemsPerRank;
            // Kept cards already cover part of this rank, so only the shortfall is added from the
            // rank's candidates.
            Iterator<TienLenCard> iter = myRemaining.iterator();
            while(iter.hasNext()) {
              TienLenCard card = iter.next();
              if(card.getEvaluateValue() ==rankValue) {
                itemsInCurrentRankNeed--;
              }
            }
            
            Iterator<TienLenCard> iterCandidate = candidates.iterator();
            while(iterCandidate.hasNext()) {
              TienLenCard card = iterCandidate.next();
              if(itemsInCurrentRankNeed <=0) {
                break;
              }
              if(!result.contains(card)) {
                result.add(card);
                itemsInCurrentRankNeed--;
              }
              // Once the run is full its last card is checked; on failure it is taken back and the
              // next, higher-suited card of that rank is tried, which lets the top rank share
              // firstFired's rank with a higher suit.
              if(result.size()>=requiredRemainingSize) {
                if(itemsInCurrentRankNeed <=0 && validateResult(result, topPriorityCard, requiredRanks, myRemaining)) {
                  return result;
                }else {
                  result.remove(result.size()-1);
                  itemsInCurrentRankNeed++;
                }
              }
            }
          }
        }
      }
    }
    
    return null;
  }

  
  /**
   * Finds itemsPerRank cards of one rank (1 single, 2 pair, 3 triple, 4 four of a kind) that beat
   * topPriorityCard and include all of myRemaining; returns only the added cards, or null.
   */
  private List<TienLenCard> searchPair(int itemsPerRank, TienLenCard topPriorityCard, ArrayList<TienLenCard> myRemaining, Map<Byte, List<TienLenCard>> ranks) {
    byte firstValue = topPriorityCard ==null?3:(byte) topPriorityCard.getEvaluateValue();
    
    // Scanning starts at the rank of the card to beat, or at 3 if there is none, and runs through
    // 15, the 2s.
    byte from = firstValue;
    byte to = 15;
    if(myRemaining.isEmpty()) {
      to = 15;
      
    }else {
      // With kept cards the rank is fixed to theirs: they must number fewer than itemsPerRank,
      // share one rank, and not rank below the card to beat.
      firstValue =(byte) myRemaining.get(0).getEvaluateValue();
      if(firstValue<from) {
        return null;
      }
      int requiredRemainingSize = itemsPerRank;
      if(myRemaining.size()>=requiredRemainingSize) {
        return null;
      }
      
      if(myRemaining.size() >1) {
        if(!Util.isSameValue(myRemaining)) {
          return null;
        }
      }
      
      from =firstValue;
      to = from;
    }
    
    for(byte startValue = from; startValue<=to; startValue++) {
      List<TienLenCard> candidates = ranks.get(startValue);
      
      if(candidates ==null || candidates.size()<itemsPerRank) {
        continue;
      }
      
      //yes we found one, current active rank=startValue
      List<TienLenCard> result = new ArrayList<TienLenCard>(itemsPerRank);
      result.addAll(myRemaining);
          
      Iterator<TienLenCard> iterCandidate = candidates.iterator();
      while(iterCandidate.hasNext()) {
        TienLenCard card = iterCandidate.next();
        if(result.contains(card)) {
          continue;
        }else {
          result.add(card);
        }
        // E.g. a fired single 9 at suit position 1 has compareValue 37; if rank 9 holds suit
        // positions 0 to 2, 36 fails and is removed, 37 fails, and 38 is returned.
        if(result.size()>=itemsPerRank) {
          if(validateResult(result, topPriorityCard, itemsPerRank, myRemaining)) {
            return result;
          }else {
            result.remove(result.size()-1);
          }
        }
      }
    }
      
    return null;
  }

  /**
   * A result passes when it is large enough, keeps every card of myRemaining and has at least one
   * card with compareValue above topPriorityCard; any card counts, kept ones and lower ranks
   * included.
   */
  private boolean validateResult(List<TienLenCard> result, TienLenCard topPriorityCard, int requiredRemainSize, ArrayList<TienLenCard> myRemaining) {
    if(result.size()<requiredRemainSize) {
      return false;
    }
    
    if(!result.containsAll(myRemaining)) {//make sure temporary result contain all remaining
      return false;
    }
    
    //-- start verify
    boolean bigEnough = false;
    if(topPriorityCard ==null) {
      bigEnough = true;
    }else {
      for(TienLenCard card : result) {
        if(topPriorityCard.getCompareValue() < card.getCompareValue()) {
          bigEnough = true;
          break;
        }
      }
    }
    if(!bigEnough) {
      return false;
    }
    
    //everything ok now
    result.removeAll(myRemaining);
    return true;
  }

  /**
   * Fire type codes and static checks that classify a fired group; every check expects the list
   * ordered highest card first.
   */
  public static class Util{
    //fire rule values
    public final static int FIRE_UNKNOWN = 0;
    /**
     * EMPTY and UNKNOWN share 0, so both descriptions map to the same code.
     */
    public final static int FIRE_EMPTY = FIRE_UNKNOWN;
    
    /**
     * SINGLE_CARD, DOUBLE_PAIR and TRIPLE_PAIR equal the cards per rank, and the advisor passes
     * them as itemsPerRank; QUAD_PAIR is 6, so four of a kind is searched with a literal 4.
     */
    public final static int FIRE_SINGLE_CARD = 1;
    public final static int FIRE_DOUBLE_PAIR = 2;
    public final static int FIRE_TRIPLE_PAIR = 3;
    public final static int FIRE_QUAD_PAIR = 6;
    public final static int FIRE_SEQUENCE = 4;
    public final static int FIRE_SEQUENCE_PAIR = 5;
    public final static int FIRE_SUPER_SEQUENCE_PAIR = 7;
    
    public final static Map<String, Integer> fireTypeDescriptionMap = new HashMap<String, Integer>();
    static {
      fireTypeDescriptionMap.put("EMPTY", FIRE_EMPTY);
      fireTypeDescriptionMap.put("UNKNOWN", FIRE_UNKNOWN);
      
      fireTypeDescriptionMap.put("SINGLE_CARD", FIRE_SINGLE_CARD);
      fireTypeDescriptionMap.put("DOUBLE_PAIR", FIRE_DOUBLE_PAIR);
      fireTypeDescriptionMap.put("TRIPLE_PAIR", FIRE_TRIPLE_PAIR);
      fireTypeDescriptionMap.put("QUAD_PAIR", FIRE_QUAD_PAIR);
      fireTypeDescriptionMap.put("SEQUENCE", FIRE_SEQUENCE);
      fireTypeDescriptionMap.put("SEQUENCE_PAIR", FIRE_SEQUENCE_PAIR);
      fireTypeDescriptionMap.put("SUPER_SEQUENCE_PAIR", FIRE_SUPER_SEQUENCE_PAIR);
    }
    
    /**
     * Only four of a kind and the two pair-run types get an icon.
     */
    public final static Map<Integer, String> fireTypeIconMap = new HashMap<Integer, String>();
    static {
      //-- icons by fire type
      fireTypeIconMap.put(FIRE_QUAD_PAIR, "quad_pair");
      fireTypeIconMap.put(FIRE_SEQUENCE_PAIR, "3_sequence_pair");
      fireTypeIconMap.put(FIRE_SUPER_SEQUENCE_PAIR, "4_sequence_pair");
    }
    
    public final static int FP_WINNER = 0;
    public final static int FP_MIN_CARD_OWNER = 1;
    public final static int FP_RANDOM = 2;
    /**
     * Matching ignores case; any other text throws.
     */
    public static int determineFirstTurnPlayerType(String firstPlayerType) throws Exception{
      final int flag;
      if(firstPlayerType.equalsIgnoreCase("Random")) {
        flag =FP_RANDOM;
      }else if(firstPlayerType.equalsIgnoreCase("Winner")) {
        flag = FP_WINNER;
      }else if(firstPlayerType.equalsIgnoreCase("MinCardOwner")) {
        flag = FP_MIN_CARD_OWNER;
      } else {
        throw new Exception("First player type=" + firstPlayerType + " not supported");
      }
      
      return flag;
    }

    public static int determineFireType(List<TienLenCard> fired, boolean pairMultiSeq, boolean sameSuit) {
      if(fired.size()==1) {
        return FIRE_SINGLE_CARD;
      }
      
      
      if(isSameValue(fired)) {//double, triple or quad pair
        switch (fired.size()) {
          case 2:{
            // In same-suit mode a pair of 2s always counts; otherwise only the two type-letter
            // combinations listed, in either order, form a pair, and any other pair breaks out of
            // the switch to FIRE_UNKNOWN.
            if(sameSuit) {
              if(fired.get(0).getValue() == 2) {
                return FIRE_DOUBLE_PAIR; //special
              }
              if (fired.get(0).getType()=='T' && fired.get(1).getType()=='B') {
                return FIRE_DOUBLE_PAIR;
              }
              else if (fired.get(0).getType()=='B' && fired.get(1).getType()=='T') {
                return FIRE_DOUBLE_PAIR;
              }
              else if (fired.get(0).getType()=='C' && fired.get(1).getType()=='R') {
                return FIRE_DOUBLE_PAIR;
              }
              else if (fired.get(0).getType()=='R' && fired.get(1).getType()=='C') {
                return FIRE_DOUBLE_PAIR;
              }
            }else {
              return FIRE_DOUBLE_PAIR;
            }
          }break;
          case 3:{
            return FIRE_TRIPLE_PAIR;
          }
          // Any group of four or more equal ranks is reported as four of a kind.
          default: return FIRE_QUAD_PAIR;
        }
      }
      else if(isSequence(fired, pairMultiSeq, sameSuit)) {
        return FIRE_SEQUENCE;
      }
      else if(isSequencePair(fired, pairMultiSeq, sameSuit)) {
        // Exactly three pairs is SEQUENCE_PAIR; four or more pairs is SUPER_SEQUENCE_PAIR.
        if(fired.size()==6) {
          return FIRE_SEQUENCE_PAIR;
        }else {
          return FIRE_SUPER_SEQUENCE_PAIR;
        }
      }
      return FIRE_UNKNOWN;
    }
    
    public static boolean isSequence(List<TienLenCard> list, boolean pairMultiSeq, boolean sameSuit) {
      // Without pairMultiSeq a group whose first, highest card is a 2 is rejected.
      if(!pairMultiSeq) {
        //2 is not sequence with 1 3
        if(list.get(0).getValue()==2) {
          return false;
        }
      }
      
      int size = list.size();
      if(size <3) {
        return false;
      }
      for(int i=0;i<size-1;i++) {
        // Each card must rank exactly one below the one before it, e.g. 9, 8, 7 passes while 7, 8,
        // 9 fails; same-suit mode also requires matching types.
        if((list.get(i).getEvaluateValue()-1) != list.get(i+1).getEvaluateValue()) {
          return false;
        }
        
        if(sameSuit && list.get(i).getType() != list.get(i+1).getType()) {
          return false;
        }
      }
      
      return true;
    }
    
    public static boolean isSameValue(List<TienLenCard> list) {
      int size = list.size();
      if(size<2) {
        return false;
      }
      for(int i=0;i<size-1;i++) {
        if(list.get(i).getEvaluateValue() != list.get(i+1).getEvaluateValue()) {
          return false;
        }
      }
      return true;
    }
    
    public static boolean isSequencePair(List<TienLenCard> list, boolean pairMultiSeq, boolean sameSuit) {
      if(!pairMultiSeq) {
        //2 is not sequence with 1 3
        if(list.get(0).getValue()==2) {
          return false;
        }
      }
      
      
      int size = list.size();
      if(size % 2 !=0 ) {
        return false;
      }
      final int pairCount=size/2;
      
      if(pairCount<3) {
        return false;
      }
      
      // Each pair is compared with the next: both cards of a pair share a rank and the next pair
      // ranks one lower, e.g. 9 9 8 8 7 7 passes; same-suit mode also matches types position by
      // position.
      for(int i=0;i<pairCount-1;i++) {
        TienLenCard aFiredCard00 = list.get(i*2);
        TienLenCard aFiredCard01 = list.get(i*2+1);
        
        TienLenCard aFiredCard10 = list.get((i+1)*2);
        TienLenCard aFiredCard11 = list.get((i+1)*2+1);
        
        if(aFiredCard00.getEvaluateValue() !=aFiredCard01.getEvaluateValue()) {
          return false;
        }
        
        if(aFiredCard10.getEvaluateValue() !=aFiredCard11.getEvaluateValue()) {
          return false;
        }
        
        if(aFiredCard00.getEvaluateValue()-1 != aFiredCard10.getEvaluateValue()) {
          return false;
        }
        
        if(sameSuit) {
          if(aFiredCard00.getType() != aFiredCard10.getType()) {
            return false;
          }
          if(aFiredCard01.getType() != aFiredCard11.getType()) {
            return false;
          }
        }
      }
      
      return true;
    }
  }
  
}
