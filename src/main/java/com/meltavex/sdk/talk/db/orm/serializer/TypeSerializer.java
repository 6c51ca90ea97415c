/*
 * Two-way converter between a serialized type S and a deserialized type D, exposing the Class of
 * each side.
 */
package com.meltavex.sdk.talk.db.orm.serializer;

//类型转换器
public abstract class TypeSerializer<S, D>
{
  public abstract Class<S> getSerializedType();

  public abstract Class<D> getDeserializedType();

  public abstract S serialize(D deserialized);

  public abstract D deserialize(S serialized);
}
