package com.lorravik.push.service;

class r
implements Runnable
{
  final q owner;
  final String message;

  r(q owner, String message)
  {
    this.owner = owner;
    this.message = message;
  }

  @Override
  public void run()
  {
    owner.a(message);
  }
}
