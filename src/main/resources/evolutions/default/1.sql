# Pictures, their colors and how many thumbnail pixels of each color they have.

# --- !Ups

create table image (
  id                bigint not null primary key,
  checksum          varchar(64) not null unique,
  name              varchar(255),
  extension         varchar(255),
  image_path        varchar(1024),
  thumbnail_path    varchar(1024),
  ref_image_path    varchar(1024),
  image_height      integer,
  image_width       integer,
  thumbnail_height  integer,
  thumbnail_width   integer,
  signature         clob,
  main_color        varchar(7),
  avg_color         varchar(7),
  med_color         varchar(7),
  created           timestamp not null
);
create sequence image_seq;

create table color (
  id                bigint not null primary key,
  red               integer not null,
  green             integer not null,
  blue              integer not null
);
create sequence color_seq;

create table image_color (
  id                bigint not null primary key,
  image_id          bigint not null references image (id),
  color_id          bigint not null references color (id),
  count             integer not null
);
create sequence image_color_seq;

# --- !Downs

drop table if exists image_color;
drop sequence if exists image_color_seq;
drop table if exists color;
drop sequence if exists color_seq;
drop table if exists image;
drop sequence if exists image_seq;
