/*
 * Card model used by the advisor that derives three numbers from the base card's value and suit: a
 * rank for grouping and runs, a strict order for comparing, and a compact client code. The two
 * create factories run one of the base initialisers, and compareTo and the getters read the
 * derived fields.
 */
package com.tellelor.game.core.playingcard.tienlen.ai;

import com.tellelor.game.core.playingcard.ai.Card;

public class TienLenCard extends Card{
  public static TienLenCard create(byte cardID) {
    TienLenCard card = new TienLenCard();
    card.init(cardID);
    return card;
  }
  
  public static TienLenCard create(String humanCodedValue) {
    TienLenCard card = new TienLenCard();
    card.initFromHumanCodedValue(humanCodedValue);
    return card;
  }
  
  
  private int evaluateValue, compareValue;
  private byte clientCodedValue;
  @Override
  protected void initSpecificValue() {
    // Values 1 and 2 are lifted above 13, so 1 becomes 14 and 2 becomes 15; ranks therefore run
    // 3..15 with the 2 highest.
    evaluateValue =getValue();
    if(evaluateValue <=2) {
      evaluateValue+=13;
    }
    
    // Four slots per rank with the suit's position in cardTypes breaking ties, e.g. a 2 at suit
    // position 3 gives 15*4+3 = 63.
    compareValue=evaluateValue*4;
    compareValue+=cardTypes.indexOf(getType());
    
    // Suit position times 13 plus an offset in which 3 maps to 0, 13 to 10, 1 to 11 and 2 to 12;
    // e.g. a 1 at suit position 2 gives 26+11 = 37.
    int clientCodedValueTmp = cardTypes.indexOf(getType()) * 13;//overrall type layer
    int cvValueNotDynamic = getValue();
    if(cvValueNotDynamic >2) {//normal
      cvValueNotDynamic-=3;
    }else { //value = 1,2 is mapped to 11 and 12
      cvValueNotDynamic+=13-3;
    }
    
    clientCodedValueTmp += cvValueNotDynamic;
    clientCodedValue = (byte) clientCodedValueTmp;
  }

  @Override
  public int getEvaluateValue() {
    return evaluateValue;
  }
  
  public int getCompareValue() {
    return compareValue;
  }

  public byte getClientCodedValue() {
    return clientCodedValue;
  }

  @Override
  public int compareTo(Card c) {
    // Orders by compareValue alone; the argument must be a TienLenCard or the cast throws.
    return this.getCompareValue() - ((TienLenCard)c).getCompareValue();
  }

}
