package com.lorravik.push.service;

class r
implements Runnable
{
  final q b;
  final String a;

  r(q owner, String value)
  {
    b = owner;
    a = value;
  }

  @Override
  public void run()
  {
    q.access$1500(b, a);
  }
}
