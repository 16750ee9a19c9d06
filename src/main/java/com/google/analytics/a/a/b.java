package com.google.analytics.a.a;

import com.google.tagmanager.a.A;
import com.google.tagmanager.a.d;
import com.google.tagmanager.a.h;
import com.google.tagmanager.a.m;
import com.google.tagmanager.a.n;
import com.google.tagmanager.a.r;
import com.google.tagmanager.a.x;
import com.google.tagmanager.a.y;
import com.google.tagmanager.a.z;

/**
 * A message with three optional fields. Bits in e record which fields were set.
 */
public final class b extends m
   implements y
{
  public static A<b> a_3 = new d<b>() {};
  private static volatile z j = null;
  private static final b c_3 = new b();
  a f;
  int g;
  int h_3;
  // Set bits: 1 for f, 2 for g, 4 for h_3.
  int e;
  private byte i = -1;
  final h d;

  /**
   * The message keeps the builder's h value in d.
   */
  private b(n builder)
  {
    super((byte) 0);
    this.d = builder.g();
  }

  b(n builder, byte marker)
  {
    this(builder);
  }

  private b()
  {
    this.d = h.a_3;
  }

  public static b a()
  {
    return c_3;
  }

  private void k()
  {
    this.f = a.NO_CACHE;
    this.g = 0;
    this.h_3 = 0;
  }

  public final boolean b()
  {
    return (this.e & 0x1) == 1;
  }

  public final a c()
  {
    return this.f;
  }

  public final boolean d()
  {
    return (this.e & 0x2) == 2;
  }

  public final int e()
  {
    return this.g;
  }

  public final boolean f()
  {
    return (this.e & 0x4) == 4;
  }

  public final int g()
  {
    return this.h_3;
  }

  @Override
  public final boolean h()
  {
    // The result is cached in i, where -1 means not yet computed. Nothing is checked, so it always
    // becomes true.
    byte b = this.i;
    if (b != -1)
      return b == 1;
    this.i = 1;
    return true;
  }

  @Override
  public final boolean equals(Object o)
  {
    // A field's value is compared only when this message has it set. The presence bits must match
    // first.
    if (o == this)
      return true;
    if (!(o instanceof b))
      return super.equals(o);
    b other = (b)o;
    boolean bool = b() == other.b();
    if (b())
      bool = (bool) && (this.f == other.f);
    bool = (bool) && (d() == other.d());
    if (d())
      bool = (bool) && (this.g == other.g);
    bool = (bool) && (f() == other.f());
    if (f())
      bool = (bool) && (this.h_3 == other.h_3);
    return bool;
  }

  @Override
  public final int hashCode()
  {
    // The hash is cached in b, where 0 means not yet computed. Field tags 1 to 3 are mixed in, so
    // a field set to 0 hashes differently from an unset one.
    if (this.b != 0)
      return this.b;
    int i = 779 + b.class.hashCode();
    if (b())
    {
      i = i * 37 + 1;
      i = i * 53 + r.a(this.f);
    }
    if (d())
    {
      i = i * 37 + 2;
      i = i * 53 + this.g;
    }
    if (f())
    {
      i = i * 37 + 3;
      i = i * 53 + this.h_3;
    }
    i = i * 29 + this.d.hashCode();
    this.b = i;
    return i;
  }

  public final c i()
  {
    return new c().a(this);
  }

  @Override
  public final x j()
  {
    return i();
  }

  static
  {
    // Static initializers run in order, so c_3 already exists here. This gives the default
    // instance its field defaults.
    c_3.k();
  }
}
