package com.google.analytics.a.a;

import com.google.tagmanager.a.K;
import com.google.tagmanager.a.m;
import com.google.tagmanager.a.n;
import com.google.tagmanager.a.w;
import com.google.tagmanager.a.y;

public final class c extends n
   implements y
{
  private a b_3 = a.NO_CACHE;
  private int c;
  private int d;
  // Set bits: 1 for b_3, 2 for c, 4 for d.
  private int a_4;

  c()
  {
  }

  /**
   * Copies this builder by building a message and merging it into a new builder.
   */
  private c f()
  {
    return new c().a(a());
  }

  @Override
  public final n b()
  {
    return f();
  }

  @Override
  public final com.google.tagmanager.a.b c()
  {
    return f();
  }

  @Override
  public final Object clone()
  {
    return f();
  }

  @Override
  public final w d()
  {
    // In the shown code b.h() always returns true, so K is not thrown here.
    b message = a();
    if (!message.h())
      throw new K();
    return message;
  }

  /**
   * All three values are copied every time. Presence bits are set only for fields set on this
   * builder, so unset ones carry NO_CACHE or 0.
   */
  public final b a()
  {
    b message = new b(this, (byte)0);
    int i = this.a_4;
    int j = 0;
    if ((i & 0x1) == 1)
      j |= 1;
    message.f = this.b_3;
    if ((i & 0x2) == 2)
      j |= 2;
    message.g = this.c;
    if ((i & 0x4) == 4)
      j |= 4;
    message.h_3 = this.d;
    message.e = j;
    return message;
  }

  @Override
  public final boolean h()
  {
    return true;
  }

  public final c a(b message)
  {
    // Merging the default instance changes nothing.
    if (message == b.a())
      return this;
    // Only fields set on the message overwrite this builder's values. A null level throws.
    if (message.b())
    {
      a level = message.c();
      if (level == null)
        throw new NullPointerException();
      this.a_4 |= 1;
      this.b_3 = level;
    }
    if (message.d())
    {
      int i = message.e();
      this.a_4 |= 2;
      this.c = i;
    }
    if (message.f())
    {
      int j = message.g();
      this.a_4 |= 4;
      this.d = j;
    }
    a(g().a(message.d));
    return this;
  }

  @Override
  public final n a(m message)
  {
    // Any m that is not a b throws ClassCastException.
    return a((b)message);
  }
}
