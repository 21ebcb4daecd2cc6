/*
 * Represents a remote command whose kind is not recognised. It reports the UNKNOWN message type
 * and serializes only what the base command writes. It is created through its nested builder.
 */
package com.quasavo.lib.remoteCmds;

import com.quasavo.lib.content.MessageEnum;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is an unknown remote command.
 */

public class UnknownCmd extends BaseCommand{

  public UnknownCmd(Builder builder){
    super(builder);
  }

  @Override
  public int getType() {
    return MessageEnum.UNKNOWN.getType();
  }

  @Override
  protected void save(JSONObject rootObj) throws JSONException{
    super.save(rootObj);
  }

  public static class Builder extends BaseCommandBuilder<UnknownCmd>{
    @Override
    public UnknownCmd build(){
      return new UnknownCmd(this);
    }
  }

}
